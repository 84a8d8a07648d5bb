package mono.com.solvilio.cmbsdk;

public class DataManSystem_OnImageGraphicsArrivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.DataManSystem.OnImageGraphicsArrivedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// The connector name encodes the same parameter list, DataManSystem, int and String, as
		// the JNI signature before it.
		__md_methods = 
			"n_onImageGraphicsArrived:(Lcom/solvilio/cmbsdk/DataManSystem;ILjava/lang/String;)V:GetOnImageGraphicsArrived_Lcom_solvilio_cmbsdk_DataManSystem_ILjava_lang_String_Handler:Com.Solvilio.Cmbsdk.DataManSystem/IOnImageGraphicsArrivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// If this registration fails during class initialization, the class cannot be loaded and
		// no instance is ever created.
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.DataManSystem+IOnImageGraphicsArrivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnImageGraphicsArrivedListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnImageGraphicsArrivedListenerImplementor ()
	{
		super ();
		// A subclass instance fails this check and is left to activate its own managed type.
		if (getClass () == DataManSystem_OnImageGraphicsArrivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.DataManSystem+IOnImageGraphicsArrivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onImageGraphicsArrived (com.solvilio.cmbsdk.DataManSystem system, int resultId, java.lang.String text)
	{
		// The text string and result id reach the managed handler as given, with no conversion in
		// Java.
		n_onImageGraphicsArrived (system, resultId, text);
	}

	private native void n_onImageGraphicsArrived (com.solvilio.cmbsdk.DataManSystem system, int resultId, java.lang.String text);

	/**
	 * This keeps strong Java references to objects the managed peer asks to hold, so they are not
	 * collected while it needs them.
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
