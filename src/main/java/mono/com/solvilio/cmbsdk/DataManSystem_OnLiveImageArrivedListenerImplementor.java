package mono.com.solvilio.cmbsdk;

public class DataManSystem_OnLiveImageArrivedListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.solvilio.cmbsdk.DataManSystem.OnLiveImageArrivedListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Unlike the other image callbacks, this signature has no int parameter: only a
		// DataManSystem and a Bitmap.
		__md_methods = 
			"n_onLiveImageArrived:(Lcom/solvilio/cmbsdk/DataManSystem;Landroid/graphics/Bitmap;)V:GetOnLiveImageArrived_Lcom_solvilio_cmbsdk_DataManSystem_Landroid_graphics_Bitmap_Handler:Com.Solvilio.Cmbsdk.DataManSystem/IOnLiveImageArrivedListenerInvoker, XamarinDataManLibrary\n" +
			"";
		// Binding here means the native declaration below has an implementation before any
		// instance can call it.
		mono.android.Runtime.register ("Com.Solvilio.Cmbsdk.DataManSystem+IOnLiveImageArrivedListenerImplementor, XamarinDataManLibrary", DataManSystem_OnLiveImageArrivedListenerImplementor.class, __md_methods);
	}


	public DataManSystem_OnLiveImageArrivedListenerImplementor ()
	{
		super ();
		// The empty signature string and empty argument array select the managed type's
		// parameterless constructor.
		if (getClass () == DataManSystem_OnLiveImageArrivedListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Solvilio.Cmbsdk.DataManSystem+IOnLiveImageArrivedListenerImplementor, XamarinDataManLibrary", "", this, new java.lang.Object[] {  });
	}


	public void onLiveImageArrived (com.solvilio.cmbsdk.DataManSystem system, android.graphics.Bitmap bitmap)
	{
		// The Bitmap reference is forwarded as is; this method does no copying or recycling.
		n_onLiveImageArrived (system, bitmap);
	}

	private native void n_onLiveImageArrived (com.solvilio.cmbsdk.DataManSystem system, android.graphics.Bitmap bitmap);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing releases the held objects to garbage collection while keeping the list for
		// later additions.
		if (refList != null)
			refList.clear ();
	}
}
