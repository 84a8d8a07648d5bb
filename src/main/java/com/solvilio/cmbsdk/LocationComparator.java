package com.solvilio.cmbsdk;

import com.manateeworks.BarcodeScanner;

import java.util.Comparator;

/**
 * Orders scan results by position: mode 1 is top-to-bottom by p1.y, 2 is right-to-left by p4.x, 3
 * is bottom-to-top by p1.y, and any other mode is left-to-right by p4.x.
 */
class LocationComparator implements Comparator {
	private int mode;

	public LocationComparator(int mode) {
		this.mode = mode;
	}

	public int compareLocations(BarcodeScanner.MWResult first, BarcodeScanner.MWResult second) {

		int compareResult;

		switch (mode) {
		case 1: {
			compareResult = Float.compare(first.locationPoints.p1.y, second.locationPoints.p1.y);
		}
		break;

		case 2: {
			compareResult = Float.compare(second.locationPoints.p4.x, first.locationPoints.p4.x);
		}
		break;

		case 3: {
			compareResult = Float.compare(second.locationPoints.p1.y, first.locationPoints.p1.y);
		}
		break;

		default: {
			compareResult = Float.compare(first.locationPoints.p4.x, second.locationPoints.p4.x);
		}
		}

		return compareResult;
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		// Both arguments must be BarcodeScanner.MWResult, or the cast throws.
		return compareLocations((BarcodeScanner.MWResult) lhs, (BarcodeScanner.MWResult) rhs);
	}
}
