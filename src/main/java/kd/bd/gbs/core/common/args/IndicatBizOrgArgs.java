/*
 * Carries one organisation that an indicator belongs to, given by number, name and root flag, as a
 * serializable argument. The no-argument constructor and the setters allow bean-style filling,
 * while the three-argument constructor sets all the fields at once.
 */
package kd.bd.gbs.core.common.args;

import java.io.Serializable;

import kd.sdk.annotation.SdkInternal;

/**
 * 问数指标所属单位传参实体
 *
 */
@SdkInternal
public class IndicatBizOrgArgs implements Serializable {

    private static final long serialVersionUID = -6182730455106281736L;

    /**
     * 组织编码
     */
    private String orgNumber;

    /**
     * 组织名称
     */
    private String orgName;

    /**
     * 是否根节点; the accessors are getIsRoot/setIsRoot so the property keeps the name isRoot.
     */
    private Boolean isRoot;

    @SdkInternal
    public IndicatBizOrgArgs() {}

    @SdkInternal
    public IndicatBizOrgArgs(String orgNumber, String orgName, Boolean isRoot) {
        this.orgNumber = orgNumber;
        this.orgName = orgName;
        // isRoot is a Boolean, so null stays distinct from false; unboxing it when it is null
        // throws NullPointerException.
        this.isRoot = isRoot;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public void setOrgNumber(String orgNumber) {
        this.orgNumber = orgNumber;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Boolean getIsRoot() {
        return isRoot;
    }

    public void setIsRoot(Boolean isRoot) {
        this.isRoot = isRoot;
    }
}
