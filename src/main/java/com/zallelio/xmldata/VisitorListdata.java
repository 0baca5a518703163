/*
 * Holds one visitor card row as nine string fields: whether visits are limited and the limit,
 * card, phone and ID numbers, name, and creation, begin and end times. Each has a plain getter and
 * setter with no checks, and globaldata keeps the selected row in a shared static field.
 */
package com.zallelio.xmldata;

public class VisitorListdata {
	//元素visitorIsLimitTimesString参数
	private String visitorIsLimitTimesString; 		//访客卡访问次数是否限制
	/**
	 * The limit flag is a string, not a boolean, so callers compare its text themselves.
	 */
	public String getVisitorIsLimitTimesString() {
		return visitorIsLimitTimesString;
	}
	/**
	 * The limit count is also text, and nothing here ties it to the flag above or parses it.
	 */
	public String getVisitorLimitTimesString() {
		return visitorLimitTimesString;
	}
	public void setVisitorIsLimitTimesString(String visitorIsLimitTimesString) {
		this.visitorIsLimitTimesString = visitorIsLimitTimesString;
	}
	public void setVisitorLimitTimesString(String visitorLimitTimesString) {
		this.visitorLimitTimesString = visitorLimitTimesString;
	}
	//元素visitorLimitTimesString参数
	private String visitorLimitTimesString; 		//有效次数（如果有限制）
	//元素visitorCardNoString参数
	private String visitorCardNoString; 		//卡号
	public String getVisitorCardNoString() {
		return visitorCardNoString;
	}
	public String getVisitorPhoneNoString() {
		return visitorPhoneNoString;
	}
	public String getVisitorIDCardNoString() {
		return visitorIDCardNoString;
	}
	public String getVisitorUserNameString() {
		return visitorUserNameString;
	}
	public String getVisitorCreateTimeString() {
		return visitorCreateTimeString;
	}
	/**
	 * The begin-time getter and setter use the field's spelling, so callers must use that exact
	 * name.
	 */
	public String getVisitorBeginTimeStirng() {
		return visitorBeginTimeStirng;
	}
	public String getVisitorEndTimeString() {
		return visitorEndTimeString;
	}
	public void setVisitorCardNoString(String visitorCardNoString) {
		this.visitorCardNoString = visitorCardNoString;
	}
	public void setVisitorPhoneNoString(String visitorPhoneNoString) {
		this.visitorPhoneNoString = visitorPhoneNoString;
	}
	public void setVisitorIDCardNoString(String visitorIDCardNoString) {
		this.visitorIDCardNoString = visitorIDCardNoString;
	}
	public void setVisitorUserNameString(String visitorUserNameString) {
		this.visitorUserNameString = visitorUserNameString;
	}
	public void setVisitorCreateTimeString(String visitorCreateTimeString) {
		this.visitorCreateTimeString = visitorCreateTimeString;
	}
	public void setVisitorBeginTimeStirng(String visitorBeginTimeStirng) {
		this.visitorBeginTimeStirng = visitorBeginTimeStirng;
	}
	public void setVisitorEndTimeString(String visitorEndTimeString) {
		this.visitorEndTimeString = visitorEndTimeString;
	}
	//元素visitorPhoneNoString参数
	private String visitorPhoneNoString; 		//电话号码
	private String visitorIDCardNoString; 		//身份证号
	private String visitorUserNameString; 		//姓名
	/**
	 * The three times are stored as given; nothing here parses them or checks that begin comes
	 * before end.
	 */
	private String visitorCreateTimeString; 		//创建时间
	private String visitorBeginTimeStirng; 		//起始时间
	private String visitorEndTimeString; 		//到期时间
}
