/*
 * Field-less serializable type; with no equals override, instances compare by identity.
 */
package com.dalravex.wally.model;

import java.io.Serializable;

public class NestAdjustments implements Serializable {

}
