/*
 * Adapts a one-argument lambda that may throw checked exceptions to Consumer, rethrowing any
 * Throwable via Thrower.sneakyThrow.
 */
package org.draberen.common.throwable;

import java.util.function.Consumer;

public interface ThrowableConsumer<T> extends Consumer<T>
{
	@Override
	default void accept(T t)
	{
		try
		{
			throwableAccept(t);
		}
		catch(Throwable e)
		{
			Thrower.sneakyThrow(e);
		}
	}
	
	void throwableAccept(T t) throws Throwable;
}
