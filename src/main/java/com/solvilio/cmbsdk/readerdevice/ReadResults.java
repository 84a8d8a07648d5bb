/*
 * Holds the ordered ReadResult list for one report together with its raw XML, and passes them
 * between Android components as a Parcelable. parse hands the work to ReadResultsParser. The
 * parcel constructor reads back exactly what writeToParcel writes: a count, that many serialized
 * results, then the XML. The first result is the main one, and getSubResults exposes the rest.
 */
package com.solvilio.cmbsdk.readerdevice;

import android.os.Parcel;
import android.os.Parcelable;

import com.solvilio.cmbsdk.results.ResultSource;
import com.solvilio.cmbsdk.enums.DataManDeviceClass;
import com.solvilio.cmbsdk.enums.ReadStringEncoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>
 * Contains parsed XML data and array of a {@link ReadResult}s with additional properties
 * </p>
 */
public class ReadResults implements Parcelable, Iterable<ReadResult> {
    private final ArrayList<ReadResult> results;
    private String xml;

    public ReadResults() {
        results = new ArrayList<>();
    }

    /**
     * The list is stored as given, not copied, so the caller's later changes to it show up here.
     */
    ReadResults(ArrayList<ReadResult> report, String xml) {
        this.results = report;
        this.xml = xml;
    }

    public static ReadResults parse(
            ResultSource source,
            ReaderDevice.ResultParser parser,
            ReadStringEncoding readStringEncoding,
            DataManDeviceClass dataManDeviceClass)
            throws IOException, XmlPullParserException {
        return new ReadResultsParser().parse(
                source, parser, readStringEncoding, dataManDeviceClass);
    }

    ReadResults(Parcel parcel) {
        results = new ArrayList<>();
        // The read order must match writeToParcel exactly, or later fields are read from the wrong
        // position.
        int size = parcel.readInt();
        for (int i = 0; i < size; i++) {
            results.add((ReadResult) parcel.readSerializable());
        }
        // The XML is written with writeSerializable, so a null string comes back as null.
        xml = (String) parcel.readSerializable();
    }

    /**
     * Number of results returned in Report
     *
     * @return results number
     */
    public int getCount() {
        return results.size();
    }

    /**
     * Returns result (ReadString) object at the specified index
     *
     * @param index Result index
     * @return Result
     */
    public ReadResult getResultAt(int index) {
        // An index outside 0..getCount()-1 throws IndexOutOfBoundsException.
        return results.get(index);
    }

    /**
     * Returns all results except the first
     *
     * @return list of sub results
     */
    public List<ReadResult> getSubResults() {
        // With zero or one result this returns null, not an empty list. With three results it
        // returns a view of items 1 and 2 backed by this list.
        if (results != null && results.size() > 1)
            return results.subList(1, results.size());
        else
            return null;
    }

    /**
     * XML data
     *
     * @return XML string
     */
    public String getXml() {
        return xml;
    }

    @Override
    public Iterator<ReadResult> iterator() {
        // The iterator runs over the backing list, so changing that list during iteration makes it
        // fail.
        return results.iterator();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(results.size());
        for (ReadResult result : results) {
            dest.writeSerializable(result);
        }
        dest.writeSerializable(xml);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are reported.
        return 0;
    }

    public static final Parcelable.Creator<ReadResults> CREATOR =
            new Parcelable.Creator<ReadResults>() {
                @Override
                public ReadResults createFromParcel(Parcel parcel) {
                    return new ReadResults(parcel);
                }

                @Override
                public ReadResults[] newArray(int size) {
                    return new ReadResults[size];
                }
            };
}
