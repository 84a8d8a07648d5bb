// Native part of the managed runtime stand-in (mono.android.Runtime): binds each n_* method that a Java peer
// registers to one libffi closure, which hands the call to the stand-in's Java managed side, Runtime.arrive.
#include <jni.h>
#include <ffi.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	ffi_cif cif;
	ffi_type **types;
	char *kinds; /* one JNI type letter per argument, 'L' for references */
	jint id;     /* index of the binding in Runtime's list */
} Binding;

static jclass runtime;
static jmethodID arrive;

static ffi_type *ffi_type_of (char kind)
{
	switch (kind) {
	case 'Z': return &ffi_type_uint8;
	case 'B': return &ffi_type_sint8;
	case 'C': return &ffi_type_uint16;
	case 'S': return &ffi_type_sint16;
	case 'I': return &ffi_type_sint32;
	case 'J': return &ffi_type_sint64;
	case 'F': return &ffi_type_float;
	case 'D': return &ffi_type_double;
	default: return &ffi_type_pointer;
	}
}

/* The one trampoline: args are JNIEnv*, the peer, then the Java arguments. */
static void trampoline (ffi_cif *cif, void *ret, void **args, void *data)
{
	Binding *b = data;
	JNIEnv *env = *(JNIEnv **) args[0];
	jsize n = (jsize) strlen (b->kinds);
	jobjectArray refs = (*env)->NewObjectArray (env, n, (*env)->FindClass (env, "java/lang/Object"), NULL);
	jlongArray values = (*env)->NewLongArray (env, n);
	for (jsize i = 0; i < n; i++) {
		void *a = args[i + 2];
		jlong v = 0;
		switch (b->kinds[i]) {
		case 'Z': v = *(jboolean *) a; break;
		case 'B': v = *(jbyte *) a; break;
		case 'C': v = *(jchar *) a; break;
		case 'S': v = *(jshort *) a; break;
		case 'I': v = *(jint *) a; break;
		case 'J': v = *(jlong *) a; break;
		case 'F': { jdouble d = *(jfloat *) a; memcpy (&v, &d, sizeof v); break; }
		case 'D': memcpy (&v, a, sizeof v); break;
		default: (*env)->SetObjectArrayElement (env, refs, i, *(jobject *) a);
		}
		(*env)->SetLongArrayRegion (env, values, i, 1, &v);
	}
	(*env)->CallStaticVoidMethod (env, runtime, arrive, b->id, *(jobject *) args[1], refs, values);
}

/* Runtime.bind(Class peer, String name, String signature, String kinds, int id) */
JNIEXPORT void JNICALL Java_mono_android_Runtime_bind (JNIEnv *env, jclass cls, jclass peer, jstring name,
	jstring signature, jstring kinds, jint id)
{
	if (runtime == NULL) {
		runtime = (*env)->NewGlobalRef (env, cls);
		arrive = (*env)->GetStaticMethodID (env, cls, "arrive", "(ILjava/lang/Object;[Ljava/lang/Object;[J)V");
	}
	Binding *b = calloc (1, sizeof *b);
	const char *k = (*env)->GetStringUTFChars (env, kinds, NULL);
	b->kinds = strdup (k);
	(*env)->ReleaseStringUTFChars (env, kinds, k);
	b->id = id;
	size_t n = strlen (b->kinds);
	b->types = calloc (n + 2, sizeof *b->types);
	b->types[0] = b->types[1] = &ffi_type_pointer;
	for (size_t i = 0; i < n; i++)
		b->types[i + 2] = ffi_type_of (b->kinds[i]);
	void *code;
	ffi_closure *closure = ffi_closure_alloc (sizeof (ffi_closure), &code);
	if (ffi_prep_cif (&b->cif, FFI_DEFAULT_ABI, (unsigned) n + 2, &ffi_type_void, b->types) != FFI_OK
		|| ffi_prep_closure_loc (closure, &b->cif, trampoline, b, code) != FFI_OK) {
		(*env)->ThrowNew (env, (*env)->FindClass (env, "java/lang/IllegalStateException"), "libffi refused a binding");
		return;
	}
	JNINativeMethod method;
	method.name = (char *) (*env)->GetStringUTFChars (env, name, NULL);
	method.signature = (char *) (*env)->GetStringUTFChars (env, signature, NULL);
	method.fnPtr = code;
	(*env)->RegisterNatives (env, peer, &method, 1);
	(*env)->ReleaseStringUTFChars (env, name, method.name);
	(*env)->ReleaseStringUTFChars (env, signature, method.signature);
}
