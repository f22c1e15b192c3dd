/*
 * Binder client for a remote open-ID service. asInterface returns the same-process object when
 * queryLocalInterface finds one under the descriptor; otherwise it wraps the IBinder in
 * OpenIdProxy. The proxy's queryOpenId marshals three strings, sends the first transaction and
 * reads back one string.
 */
package openid.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

public abstract interface OpenIdInterface
		extends
			IInterface
{
	
	public abstract String queryOpenId(String aPackage, String aPkg, String anAppId);
	
	public abstract class OpenIdStub extends Binder
		implements
			OpenIdInterface
	{
		
		public static OpenIdInterface asInterface(IBinder  aIBinder)
		{
			if (aIBinder == null)
				return null;
			IInterface localInterface = aIBinder.queryLocalInterface("com.heytap.openid.IOpenID");
			if ((localInterface != null) && ((localInterface instanceof OpenIdInterface)))
				return (OpenIdInterface) localInterface;
			return new OpenIdProxy(aIBinder);
		}
		
		static class OpenIdProxy implements OpenIdInterface
		{
			
			public IBinder remote;
			
			public OpenIdProxy(IBinder aIBinder)
			{
				remote = aIBinder;
			}
			
			@Override
			public IBinder asBinder()
			{
				return remote;
			}
			
			public String queryOpenId(String aPackage, String aPkg,
					String anAppId) 
			{
				Parcel  data,reply;
				data = Parcel.obtain();
				reply = Parcel.obtain();
				try
				{
					// The token goes first, then the strings in the exact order the receiving side
					// reads them.
					data.writeInterfaceToken("com.heytap.openid.IOpenID");
					data.writeString(aPackage);
					data.writeString(aPkg);
					data.writeString(anAppId);
					remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
					// Rethrows any exception the remote side wrote into the reply before the
					// result is read.
					reply.readException();
					return reply.readString();
				} catch (Throwable error)
				{
					// Lets the checked exception from transact escape, although queryOpenId
					// declares no throws.
					throw sneakyThrow(error);
				} finally
				{
					// Both parcels return to the pool on every path, including when transact
					// throws.
					reply.recycle();
					data.recycle();
				}
			}
			
			// Rethrows any throwable unchanged without declaring checked exceptions
			@SuppressWarnings("unchecked")
			private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
			{
				throw (T) thrown;
			}
		}
	}
}
