package mono.com.solvilio.cmbsdk;

public class DataManSystem_OnReadStringArrivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.DataManSystem.OnReadStringArrivedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The signature takes a DataManSystem, an int and a String and returns void, the same
		// shape as the image-graphics callback.
		__md_methods = 
			"n_onReadStringArrived:(Lcom/solvilio/cmbsdk/DataManSystem;ILjava/lang/String;)V:GetOnReadStringArrived_Lcom_solvilio_cmbsdk_DataManSystem_ILjava_lang_String_Handler:Com.Solvilio.Cmbsdk.DataManSystem/IOnReadStringArrivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// Registration ties this Java class to its managed implementation type by the name given
		// in the first argument.
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.DataManSystem+IOnReadStringArrivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnReadStringArrivedListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnReadStringArrivedListenerImplementor ()
	{
		super ();
		// Skipping activation for subclasses avoids creating this base managed type when a derived
		// one should be used.
		if (getClass () == DataManSystem_OnReadStringArrivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.DataManSystem+IOnReadStringArrivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onReadStringArrived (com.solvilio.cmbsdk.DataManSystem system, int resultId, java.lang.String text)
	{
		// The id and text are forwarded unchanged; a null text would reach the managed side as
		// null.
		n_onReadStringArrived (system, resultId, text);
	}

	private native void n_onReadStringArrived (com.solvilio.cmbsdk.DataManSystem system, int resultId, java.lang.String text);

	/**
	 * Keeps objects referenced by the managed peer reachable from Java until the references are
	 * cleared.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
