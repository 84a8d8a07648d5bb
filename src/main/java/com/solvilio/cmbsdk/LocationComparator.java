package com.solvilio.cmbsdk;

import android.view.Surface;

import com.manateeworks.BarcodeScanner;

import java.util.Comparator;

/**
 * Orders scan results by position for the display rotation they were found in: ROTATION_90 is
 * top-to-bottom by p1.y, ROTATION_180 is right-to-left by p4.x, ROTATION_270 is bottom-to-top by
 * p1.y, and any other rotation is left-to-right by p4.x.
 */
class LocationComparator implements Comparator {
	private int rotation;

	public LocationComparator(int rotation) {
		this.rotation = rotation;
	}

	public int compareLocations(BarcodeScanner.MWResult first, BarcodeScanner.MWResult second) {

		int compareResult;

		switch (rotation) {
		case Surface.ROTATION_90: {
			compareResult = Float.compare(first.locationPoints.p1.y, second.locationPoints.p1.y);
		}
		break;

		case Surface.ROTATION_180: {
			compareResult = Float.compare(second.locationPoints.p4.x, first.locationPoints.p4.x);
		}
		break;

		case Surface.ROTATION_270: {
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
