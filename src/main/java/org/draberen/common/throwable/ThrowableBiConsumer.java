/*
 * Lets a two-argument lambda throw checked exceptions: accept calls throwableAccept and rethrows
 * any Throwable through Thrower.sneakyThrow.
 */
package org.draberen.common.throwable;

import java.util.function.BiConsumer;

public interface ThrowableBiConsumer<T, U> extends BiConsumer<T, U>
{
	@Override
	default void accept(T t, U u)
	{
		try
		{
			throwableAccept(t, u);
		}
		catch(Throwable e)
		{
			Thrower.sneakyThrow(e);
		}
	}
	
	void throwableAccept(T t, U u) throws Throwable;
}
