/*
 * Gson-mapped, Serializable record nested in Gateway as its hardware field. Its thirteen boxed
 * fields map JSON keys, some of them upper snake case, onto Java names without underscores. equals
 * and hashCode cover all thirteen fields in declaration order, and because Gateway delegates to
 * them, Gateway's own comparisons and hashes depend on every one of these fields.
 */
package com.dalravex.wally.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class Hardware implements Serializable{

    /**
     * The key "HW_REV" differs from the field name HWREV, and the same holds for MAN_YEAR,
     * HW_TYPE, MAN_WEEK, FW_REV and MAN_ID. Under Gson's default field naming, dropping one of
     * these annotations would leave that field null after parsing.
     */
    @Expose
    @SerializedName("HW_REV")
    private Integer HWREV;
    /**
     * Capitalised keys such as NoiseDbm match their field names exactly, so for these fields the
     * annotation only pins the key against a rename.
     */
    @Expose
    @SerializedName("NoiseDbm")
    private Double NoiseDbm;
    @Expose
    @SerializedName("FirmwareVersion")
    private String FirmwareVersion;
    @Expose
    @SerializedName("MAN_YEAR")
    private Integer MANYEAR;
    @Expose
    @SerializedName("DecoderVersion")
    private String DecoderVersion;
    @Expose
    @SerializedName("HW_TYPE")
    private Integer HWTYPE;
    @Expose
    @SerializedName("IpAddressStr")
    private String IpAddressStr;
    @Expose
    @SerializedName("MAN_WEEK")
    private Integer MANWEEK;
    /**
     * Held and compared as text with String.equals, so case matters: "ab" and "AB" differ.
     */
    @Expose
    @SerializedName("ParamsCrc")
    private String ParamsCrc;
    @Expose
    @SerializedName("NetConfig")
    private Integer NetConfig;
    @Expose
    @SerializedName("FW_REV")
    private Integer FWREV;
    /**
     * Like NoiseDbm, this Double is compared through Double.equals, so 0.0 and -0.0 differ.
     */
    @Expose
    @SerializedName("UptimeHours")
    private Double UptimeHours;
    @Expose
    @SerializedName("MAN_ID")
    private Integer MANID;

    /**
     * 
     * @return
     *     The HWREV
     */
    public Integer getHWREV() {
        return HWREV;
    }

    /**
     * 
     * @param HWREV
     *     The HW_REV
     */
    public void setHWREV(Integer HWREV) {
        // The setters change fields used in hashCode. A Hardware kept in a hash-based collection,
        // directly or through a Gateway, would then be looked up under a stale hash.
        this.HWREV = HWREV;
    }

    /**
     * 
     * @return
     *     The NoiseDbm
     */
    public Double getNoiseDbm() {
        return NoiseDbm;
    }

    /**
     * 
     * @param NoiseDbm
     *     The NoiseDbm
     */
    public void setNoiseDbm(Double NoiseDbm) {
        this.NoiseDbm = NoiseDbm;
    }

    /**
     * 
     * @return
     *     The FirmwareVersion
     */
    public String getFirmwareVersion() {
        return FirmwareVersion;
    }

    /**
     * 
     * @param FirmwareVersion
     *     The FirmwareVersion
     */
    public void setFirmwareVersion(String FirmwareVersion) {
        this.FirmwareVersion = FirmwareVersion;
    }

    /**
     * 
     * @return
     *     The MANYEAR
     */
    public Integer getMANYEAR() {
        return MANYEAR;
    }

    /**
     * 
     * @param MANYEAR
     *     The MAN_YEAR
     */
    public void setMANYEAR(Integer MANYEAR) {
        this.MANYEAR = MANYEAR;
    }

    /**
     * 
     * @return
     *     The DecoderVersion
     */
    public String getDecoderVersion() {
        return DecoderVersion;
    }

    /**
     * 
     * @param DecoderVersion
     *     The DecoderVersion
     */
    public void setDecoderVersion(String DecoderVersion) {
        this.DecoderVersion = DecoderVersion;
    }

    /**
     * 
     * @return
     *     The HWTYPE
     */
    public Integer getHWTYPE() {
        return HWTYPE;
    }

    /**
     * 
     * @param HWTYPE
     *     The HW_TYPE
     */
    public void setHWTYPE(Integer HWTYPE) {
        this.HWTYPE = HWTYPE;
    }

    /**
     * 
     * @return
     *     The IpAddressStr
     */
    public String getIpAddressStr() {
        return IpAddressStr;
    }

    /**
     * 
     * @param IpAddressStr
     *     The IpAddressStr
     */
    public void setIpAddressStr(String IpAddressStr) {
        this.IpAddressStr = IpAddressStr;
    }

    /**
     * 
     * @return
     *     The MANWEEK
     */
    public Integer getMANWEEK() {
        return MANWEEK;
    }

    /**
     * 
     * @param MANWEEK
     *     The MAN_WEEK
     */
    public void setMANWEEK(Integer MANWEEK) {
        this.MANWEEK = MANWEEK;
    }

    /**
     * 
     * @return
     *     The ParamsCrc
     */
    public String getParamsCrc() {
        return ParamsCrc;
    }

    /**
     * 
     * @param ParamsCrc
     *     The ParamsCrc
     */
    public void setParamsCrc(String ParamsCrc) {
        this.ParamsCrc = ParamsCrc;
    }

    /**
     * 
     * @return
     *     The NetConfig
     */
    public Integer getNetConfig() {
        return NetConfig;
    }

    /**
     * 
     * @param NetConfig
     *     The NetConfig
     */
    public void setNetConfig(Integer NetConfig) {
        this.NetConfig = NetConfig;
    }

    /**
     * 
     * @return
     *     The FWREV
     */
    public Integer getFWREV() {
        return FWREV;
    }

    /**
     * 
     * @param FWREV
     *     The FW_REV
     */
    public void setFWREV(Integer FWREV) {
        this.FWREV = FWREV;
    }

    /**
     * 
     * @return
     *     The UptimeHours
     */
    public Double getUptimeHours() {
        return UptimeHours;
    }

    /**
     * 
     * @param UptimeHours
     *     The UptimeHours
     */
    public void setUptimeHours(Double UptimeHours) {
        this.UptimeHours = UptimeHours;
    }

    /**
     * 
     * @return
     *     The MANID
     */
    public Integer getMANID() {
        return MANID;
    }

    /**
     * 
     * @param MANID
     *     The MAN_ID
     */
    public void setMANID(Integer MANID) {
        this.MANID = MANID;
    }

    /**
     * Uses the same scheme as Gateway: start at 17, multiply by 37 per append and add the value's
     * hash, with null adding 0. With HWREV = 2 the total after the first append is 17 * 37 + 2 =
     * 631.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(HWREV)
                .append(NoiseDbm)
                .append(FirmwareVersion)
                .append(MANYEAR)
                .append(DecoderVersion)
                .append(HWTYPE)
                .append(IpAddressStr)
                .append(MANWEEK)
                .append(ParamsCrc)
                .append(NetConfig)
                .append(FWREV)
                .append(UptimeHours)
                .append(MANID)
                .toHashCode();
    }

    /**
     * Checks for the same reference, then the type (which also rejects null), then compares the
     * thirteen pairs; the comparison stops at the first mismatch.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Hardware)) {
            return false;
        }
        Hardware rhs = ((Hardware) other);
        // Must compare every field that hashCode appends, or equal objects could hash differently.
        return new EqualsBuilder()
                .append(HWREV, rhs.HWREV)
                .append(NoiseDbm, rhs.NoiseDbm)
                .append(FirmwareVersion, rhs.FirmwareVersion)
                .append(MANYEAR, rhs.MANYEAR)
                .append(DecoderVersion, rhs.DecoderVersion)
                .append(HWTYPE, rhs.HWTYPE)
                .append(IpAddressStr, rhs.IpAddressStr)
                .append(MANWEEK, rhs.MANWEEK)
                .append(ParamsCrc, rhs.ParamsCrc)
                .append(NetConfig, rhs.NetConfig)
                .append(FWREV, rhs.FWREV)
                .append(UptimeHours, rhs.UptimeHours)
                .append(MANID, rhs.MANID)
                .isEquals();
    }
}
