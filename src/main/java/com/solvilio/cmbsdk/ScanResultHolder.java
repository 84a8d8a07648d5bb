package com.solvilio.cmbsdk;

import com.manateeworks.BarcodeScanner;

/**
 * Pairs a decode result with its index and decode time; the symbology type can be set later and
 * starts null.
 */
class ScanResultHolder {
	private final int index;
	private ParameterSet.SymbologyType symbologyType;
	private final BarcodeScanner.MWResult result;
	private final int decodeTime;

	/**
	 * Default holder: index and decode time 0 with an empty result.
	 */
	ScanResultHolder()
    {
		index = 0;
		result = new BarcodeScanner.MWResult();
		decodeTime = 0;
	}

	ScanResultHolder(int index, BarcodeScanner.MWResult result, int decodeTime) {
		this.index = index;
		this.result = result;
		this.decodeTime = decodeTime;
	}

	public int getIndex() {
		return index;
	}

	public void setSymbologyType(ParameterSet.SymbologyType symbologyType) {
		this.symbologyType = symbologyType;
	}

	public BarcodeScanner.MWResult getResult() {
		return result;
	}

	public ParameterSet.SymbologyType getSymbologyType() {
		return symbologyType;
	}

	public int getDecodeTime() {
		return decodeTime;
	}

}
