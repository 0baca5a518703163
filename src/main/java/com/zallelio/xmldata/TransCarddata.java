/*
 * Holds one card event record as fifteen string fields: event code, time and name, line, DPU and
 * dot ids and names, card number, the holder's code, name, ID and department, address and
 * description. Each has a plain getter and setter with no checks, and globaldata keeps the
 * selected record in a shared static field.
 */
package com.zallelio.xmldata;

public class TransCarddata {
	//元素evCode参数
	private String eVCodeString; 		//事件代码
	public String geteVCodeString() {
		return eVCodeString;
	}
	/**
	 * Reads a field declared at the end of the class; Java lets members use fields declared later
	 * in the body.
	 */
	public String getPersonnalIDString() {
		return PersonnalIDString;
	}
	public void seteVCodeString(String eVCodeString) {
		this.eVCodeString = eVCodeString;
	}
	/**
	 * No this. prefix is needed because the parameter starts lower-case and so differs from the
	 * capitalised field name.
	 */
	public void setPersonnalIDString(String personnalIDString) {
		PersonnalIDString = personnalIDString;
	}
	//元素eVTime参数
	private String eVTimeString; 		//事件发生时间
	/**
	 * The event time is kept as the raw text it was set with; no date parsing or format check
	 * happens here.
	 */
	public String geteVTimeString() {
		return eVTimeString;
	}
	public void seteVTimeString(String eVTimeString) {
		this.eVTimeString = eVTimeString;
	}
	//元素lineid参数
	private String lineidString;  		//线路ID
	public String getLineidString() {
		return lineidString;
	}
	public void setLineidString(String lineidString) {
		this.lineidString = lineidString;
	}
	//元素lineName参数
	private String lineNameString;  
	public String getLineNameString() {
		return lineNameString;
	}
	public void setLineNameString(String lineNameString) {
		this.lineNameString = lineNameString;
	}
	//元素dPUID参数
	private String dPUIDString;  		//DPU ID
	public String getdPUIDString() {
		return dPUIDString;
	}
	public void setdPUIDString(String dPUIDString) {
		this.dPUIDString = dPUIDString;
	}
	//元素dPUName参数
	private String dPUNameString;  		//DPU 名称
	public String getdPUNameString() {
		return dPUNameString;
	}
	public void setdPUNameString(String dPUNameString) {
		this.dPUNameString = dPUNameString;
	}
	//元素dotID参数
	private String dotIDString;  		//门禁ID
	public String getDotIDString() {
		return dotIDString;
	}
	public void setDotIDString(String dotIDString) {
		this.dotIDString = dotIDString;
	}
	//元素dotName参数
	private String dotNameString;  		//门禁名称
	public String getDotNameString() {
		return dotNameString;
	}
	public void setDotNameString(String dotNameString) {
		this.dotNameString = dotNameString;
	}
	//元素cardNO参数
	private String cardNOString;  		//卡号
	/**
	 * The card number is text, so leading zeros and any non-digit characters stay as they were
	 * set.
	 */
	public String getCardNOString() {
		return cardNOString;
	}
	public void setCardNOString(String cardNOString) {
		this.cardNOString = cardNOString;
	}
	//元素personnalCode参数
	private String personnalCodeString;  		//卡携带者工号
	public String getPersonnalCodeString() {
		return personnalCodeString;
	}
	public void setPersonnalCodeString(String personnalCodeString) {
		this.personnalCodeString = personnalCodeString;
	}
	//元素personnalName参数
	private String personnalNameString;  		//卡携带者姓名
	public String getPersonnalNameString() {
		return personnalNameString;
	}
	public void setPersonnalNameString(String personnalNameString) {
		this.personnalNameString = personnalNameString;
	}
	//元素deptName参数
	private String deptNameString;  		//卡携带者所属部门
	public String getDeptNameString() {
		return deptNameString;
	}
	public void setDeptNameString(String deptNameString) {
		this.deptNameString = deptNameString;
	}
	//元素eVName参数
	private String eVNameString;  		//事件名称
	public String geteVNameString() {
		return eVNameString;
	}
	public void seteVNameString(String eVNameString) {
		this.eVNameString = eVNameString;
	}
	//元素addressName参数
	private String addressNameString;  		//门禁位置
	public String getAddressNameString() {
		return addressNameString;
	}
	public void setAddressNameString(String addressNameString) {
		this.addressNameString = addressNameString;
	}
	//元素description参数
	private String descriptionString;  		//描述
	public String getDescriptionString() {
		return descriptionString;
	}
	public void setDescriptionString(String descriptionString) {
		this.descriptionString = descriptionString;
	}
	/**
	 * All getters return null for any field not yet set, since no constructor fills them.
	 */
	private String PersonnalIDString;  		//人员ID
	
}
