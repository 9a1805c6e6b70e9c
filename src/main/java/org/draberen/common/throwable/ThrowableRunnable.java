/*
 * Adapts a throwing no-argument action to Runnable, rethrowing any Throwable via
 * Thrower.sneakyThrow.
 */
package org.draberen.common.throwable;

public interface ThrowableRunnable extends Runnable
{
	@Override
	default void run()
	{
		try
		{
			throwableRun();
		}
		catch(Throwable e)
		{
			Thrower.sneakyThrow(e);
		}
	}
	
	void throwableRun() throws Throwable;
}
