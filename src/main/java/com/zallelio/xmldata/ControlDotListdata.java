/*
 * Holds one row of nine string values: line, DPU and dot ids and names, plus dot type, state and
 * by-hand values. Each has a plain getter and setter, and nothing is parsed, checked or kept
 * consistent between fields.
 */
package com.zallelio.xmldata;

public class ControlDotListdata {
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
	private String dotIDString;  		//门禁id
	public String getDotIDString() {
		return dotIDString;
	}
	public void setDotIDString(String dotIDString) {
		this.dotIDString = dotIDString;
	}
	private String dotNameString;
	public String getDotNameString() {
		return dotNameString;
	}
	public void setDotNameString(String dotNameString) {
		this.dotNameString = dotNameString;
	}
	private String dotTypeString;  		//门类型
	public String getDotTypeString() {
		return dotTypeString;
	}
	public void setDotTypeString(String dotTypeString) {
		this.dotTypeString = dotTypeString;
	}
	/**
	 * State is stored as raw text; the setter accepts any string or null without checking it.
	 */
	private String dotStateString;
	public String getDotStateString() {
		return dotStateString;
	}
	public void setDotStateString(String dotStateString) {
		this.dotStateString = dotStateString;
	}
	/**
	 * Like every field here, this starts as null until its setter is called.
	 */
	private String dotByHandString;
	public String getDotByHandString() {
		return dotByHandString;
	}
	public void setDotByHandString(String dotByHandString) {
		this.dotByHandString = dotByHandString;
	}
}
