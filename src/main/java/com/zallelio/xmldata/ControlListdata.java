/*
 * Holds one DPU row as sixteen string fields: line and DPU ids and names, door count, type, model,
 * version, host name, IP address and several yes/no style settings. Every field has a plain getter
 * and setter with no parsing or checks, and globaldata keeps the selected row in a shared static
 * field.
 */
package com.zallelio.xmldata;

public class ControlListdata {
	private String lineidString; 		//线路id
	public String getLineidString() {
		return lineidString;
	}
	public void setLineidString(String lineidString) {
		this.lineidString = lineidString;
	}
	private String lineNameString;
	public String getLineNameString() {
		return lineNameString;
	}
	public void setLineNameString(String lineNameString) {
		this.lineNameString = lineNameString;
	}
	private String dPUIDString;  		//DPU ID
	public String getdPUIDString() {
		return dPUIDString;
	}
	public void setdPUIDString(String dPUIDString) {
		this.dPUIDString = dPUIDString;
	}
	private String dPUNameString;
	public String getdPUNameString() {
		return dPUNameString;
	}
	public void setdPUNameString(String dPUNameString) {
		this.dPUNameString = dPUNameString;
	}
	/**
	 * The count is kept as text, so callers must parse it before any arithmetic; a null or
	 * non-numeric value is not rejected here.
	 */
	private String doorCountString;  		//门禁个数
	public String getDoorCountString() {
		return doorCountString;
	}
	public void setDoorCountString(String doorCountString) {
		this.doorCountString = doorCountString;
	}
	private String dpuTypeString;
	public String getDpuTypeString() {
		return dpuTypeString;
	}
	public void setDpuTypeString(String dpuTypeString) {
		this.dpuTypeString = dpuTypeString;
	}
	private String modelString;  		//型号
	public String getModelString() {
		return modelString;
	}
	public void setModelString(String modelString) {
		this.modelString = modelString;
	}
	private String versionString;
	public String getVersionString() {
		return versionString;
	}
	public void setVersionString(String versionString) {
		this.versionString = versionString;
	}
	/**
	 * Host name and IP are separate fields, and nothing keeps them in step.
	 */
	private String hostNameString;  
	public String getHostNameString() {
		return hostNameString;
	}
	public void setHostNameString(String hostNameString) {
		this.hostNameString = hostNameString;
	}
	/**
	 * This and the other control and support settings are strings, not booleans, so callers
	 * compare the text themselves.
	 */
	private String isLiftCtrlString;
	public String getIsLiftCtrlString() {
		return isLiftCtrlString;
	}
	public void setIsLiftCtrlString(String isLiftCtrlString) {
		this.isLiftCtrlString = isLiftCtrlString;
	}
	private String isLinkCtrlString;  
	public String getIsLinkCtrlString() {
		return isLinkCtrlString;
	}
	public void setIsLinkCtrlString(String isLinkCtrlString) {
		this.isLinkCtrlString = isLinkCtrlString;
	}
	private String supportTempCardString; 
	public String getSupportTempCardString() {
		return supportTempCardString;
	}
	public void setSupportTempCardString(String supportTempCardString) {
		this.supportTempCardString = supportTempCardString;
	}
	/**
	 * Connection state is stored as given; nothing here updates it when the real link changes.
	 */
	private String connectedString;
	public String getConnectedString() {
		return connectedString;
	}
	public void setConnectedString(String connectedString) {
		this.connectedString = connectedString;
	}
	private String supportSuperPINString;
	public String getSupportSuperPINString() {
		return supportSuperPINString;
	}
	public void setSupportSuperPINString(String supportSuperPINString) {
		this.supportSuperPINString = supportSuperPINString;
	}
	private String isTimeCtrlString;
	public String getIsTimeCtrlString() {
		return isTimeCtrlString;
	}
	public void setIsTimeCtrlString(String isTimeCtrlString) {
		this.isTimeCtrlString = isTimeCtrlString;
	}
	/**
	 * The address is a plain string and is not validated as an IP.
	 */
	private String dpuIPString;
	public String getDpuIPString() {
		return dpuIPString;
	}
	public void setDpuIPString(String dpuIPString) {
		this.dpuIPString = dpuIPString;
	}
}
