/*
 * Adapts a throwing one-argument lambda to Function; apply rethrows any Throwable via sneakyThrow,
 * so its return null is never reached.
 */
package org.draberen.common.throwable;

import java.util.function.Function;

public interface ThrowableFunction<T,R> extends Function<T, R>
{
	@Override
	default R apply(T t)
	{
		try
		{
			return throwableApply(t);
		}
		catch(Throwable e)
		{
			Thrower.sneakyThrow(e);
			return null;
		}
	}
	
	R throwableApply(T t) throws Throwable;
}
