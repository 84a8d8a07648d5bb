/*
 * Abstract bridge that receives reader-device and DataMan callbacks from the SDK and passes each
 * one unchanged to a private native method. The static initializer registers the class with the
 * Mono runtime, using the __md_methods table to bind each n_ method to a managed handler before
 * any callback can arrive. The constructors activate the managed peer only when this exact class
 * is instantiated. The refList field keeps objects passed to monodroidAddReference reachable from
 * Java until monodroidClearReferences empties it.
 */
package welvorio;

public abstract class SolvilioScanner
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.readerdevice.ReaderDevice.OnConnectionCompletedListener,
		com.solvilio.cmbsdk.readerdevice.ReaderDevice.ReaderDeviceListener,
		com.solvilio.cmbsdk.readerdevice.ReaderDevice.OnSymbologyListener,
		com.solvilio.cmbsdk.DataManSystem.OnResponseReceivedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry pairs a native method name and its JNI signature with the
		// handler getter and invoker type that bind it; the trailing empty string only closes the
		// concatenation.
		__md_methods = 
			"n_onConnectionCompleted:(Lcom/solvilio/cmbsdk/readerdevice/ReaderDevice;Ljava/lang/Throwable;)V:GetOnConnectionCompleted_Lcom_solvilio_cmbsdk_readerdevice_ReaderDevice_Ljava_lang_Throwable_Handler:Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice/IOnConnectionCompletedListenerInvoker, XamarinDataManLibrary\n" +
			"n_onAvailabilityChanged:(Lcom/solvilio/cmbsdk/readerdevice/ReaderDevice;)V:GetOnAvailabilityChanged_Lcom_solvilio_cmbsdk_readerdevice_ReaderDevice_Handler:Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice/IReaderDeviceListenerInvoker, XamarinDataManLibrary\n" +
			"n_onConnectionStateChanged:(Lcom/solvilio/cmbsdk/readerdevice/ReaderDevice;)V:GetOnConnectionStateChanged_Lcom_solvilio_cmbsdk_readerdevice_ReaderDevice_Handler:Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice/IReaderDeviceListenerInvoker, XamarinDataManLibrary\n" +
			"n_onReadResultReceived:(Lcom/solvilio/cmbsdk/readerdevice/ReaderDevice;Lcom/solvilio/cmbsdk/readerdevice/ReadResults;)V:GetOnReadResultReceived_Lcom_solvilio_cmbsdk_readerdevice_ReaderDevice_Lcom_solvilio_cmbsdk_readerdevice_ReadResults_Handler:Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice/IReaderDeviceListenerInvoker, XamarinDataManLibrary\n" +
			"n_onSymbologyEnabled:(Lcom/solvilio/cmbsdk/readerdevice/ReaderDevice;Lcom/solvilio/cmbsdk/enums/Symbology;Ljava/lang/Boolean;Ljava/lang/Throwable;)V:GetOnSymbologyEnabled_Lcom_solvilio_cmbsdk_readerdevice_ReaderDevice_Lcom_solvilio_cmbsdk_enums_Symbology_Ljava_lang_Boolean_Ljava_lang_Throwable_Handler:Com.Solvilio.Cmbsdk.Readerdevice.ReaderDevice/IOnSymbologyListenerInvoker, XamarinDataManLibrary\n" +
			"n_onResponseReceived:(Lcom/solvilio/cmbsdk/DataManSystem;Lcom/solvilio/cmbsdk/DmccResponse;)V:GetOnResponseReceived_Lcom_solvilio_cmbsdk_DataManSystem_Lcom_solvilio_cmbsdk_DmccResponse_Handler:Com.Solvilio.Cmbsdk.DataManSystem/IOnResponseReceivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// This runs once, at class load and before any instance exists, so all six native methods
		// are bound by the time a listener is invoked; the first argument names the managed type
		// and its assembly.
		mono.android.Runtime.register ("com.supersmart.android.devices.solvilio.SolvilioScanner, com.supersmart.android.devices.solvilio", SolvilioScanner.class, __md_methods);
	}


	public SolvilioScanner ()
	{
		super ();
		// The check is false for subclasses, so this constructor activates nothing for them.
		if (getClass () == SolvilioScanner.class)
			mono.android.TypeManager.Activate ("com.supersmart.android.devices.solvilio.SolvilioScanner, com.supersmart.android.devices.solvilio", "", this, new java.lang.Object[] {  });
	}


	public SolvilioScanner (java.lang.String p0)
	{
		super ();
		// Passes p0 as the single argument, and the "System.String, mscorlib" signature picks the
		// managed constructor that takes one string.
		if (getClass () == SolvilioScanner.class)
			mono.android.TypeManager.Activate ("com.supersmart.android.devices.solvilio.SolvilioScanner, com.supersmart.android.devices.solvilio", "System.String, mscorlib", this, new java.lang.Object[] { p0 });
	}


	/**
	 * Forwards both arguments unchanged and without a null check, so a null Throwable reaches the
	 * managed side as is.
	 */
	public void onConnectionCompleted (com.solvilio.cmbsdk.readerdevice.ReaderDevice p0, java.lang.Throwable p1)
	{
		n_onConnectionCompleted (p0, p1);
	}

	private native void n_onConnectionCompleted (com.solvilio.cmbsdk.readerdevice.ReaderDevice p0, java.lang.Throwable p1);


	public void onAvailabilityChanged (com.solvilio.cmbsdk.readerdevice.ReaderDevice p0)
	{
		n_onAvailabilityChanged (p0);
	}

	private native void n_onAvailabilityChanged (com.solvilio.cmbsdk.readerdevice.ReaderDevice p0);


	public void onConnectionStateChanged (com.solvilio.cmbsdk.readerdevice.ReaderDevice p0)
	{
		n_onConnectionStateChanged (p0);
	}

	private native void n_onConnectionStateChanged (com.solvilio.cmbsdk.readerdevice.ReaderDevice p0);


	public void onReadResultReceived (com.solvilio.cmbsdk.readerdevice.ReaderDevice p0, com.solvilio.cmbsdk.readerdevice.ReadResults p1)
	{
		n_onReadResultReceived (p0, p1);
	}

	private native void n_onReadResultReceived (com.solvilio.cmbsdk.readerdevice.ReaderDevice p0, com.solvilio.cmbsdk.readerdevice.ReadResults p1);


	/**
	 * The boxed Boolean is forwarded without unboxing, so a null value does not throw here.
	 */
	public void onSymbologyEnabled (com.solvilio.cmbsdk.readerdevice.ReaderDevice p0, com.solvilio.cmbsdk.enums.Symbology p1, java.lang.Boolean p2, java.lang.Throwable p3)
	{
		n_onSymbologyEnabled (p0, p1, p2, p3);
	}

	private native void n_onSymbologyEnabled (com.solvilio.cmbsdk.readerdevice.ReaderDevice p0, com.solvilio.cmbsdk.enums.Symbology p1, java.lang.Boolean p2, java.lang.Throwable p3);


	public void onResponseReceived (com.solvilio.cmbsdk.DataManSystem p0, com.solvilio.cmbsdk.DmccResponse p1)
	{
		n_onResponseReceived (p0, p1);
	}

	private native void n_onResponseReceived (com.solvilio.cmbsdk.DataManSystem p0, com.solvilio.cmbsdk.DmccResponse p1);

	/**
	 * Stays null until the first monodroidAddReference call creates it.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing keeps the list for later adds; if nothing was ever added, the list is still null
	 * and the call does nothing.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
