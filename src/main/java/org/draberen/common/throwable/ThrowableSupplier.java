/*
 * Adapts a throwing value producer to Supplier; get rethrows any Throwable via sneakyThrow, so its
 * return null is never reached.
 */
package org.draberen.common.throwable;

import java.util.function.Supplier;

public interface ThrowableSupplier<R> extends Supplier<R>
{
	@Override
	default R get()
	{
		try
		{
			return throwableGet();
		}
		catch(Throwable e)
		{
			Thrower.sneakyThrow(e);
			return null;
		}
	}
	
	R throwableGet() throws Throwable;
}
