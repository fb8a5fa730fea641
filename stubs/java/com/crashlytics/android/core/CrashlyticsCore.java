/*
 * Stand-in for Crashlytics' core kit, which no registry serves: the builder only carries the
 * settings the app passes.
 */
package com.crashlytics.android.core;

public class CrashlyticsCore {
    public static class Builder {
        public Builder disabled(boolean disabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
