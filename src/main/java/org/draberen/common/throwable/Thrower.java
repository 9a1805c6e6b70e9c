/*
 * sneakyThrow throws any Throwable undeclared by casting it to an inferred type; able retypes a
 * ThrowableConsumer as a Consumer.
 */
package org.draberen.common.throwable;

import java.util.function.Consumer;

public class Thrower
{
	public static <T> Consumer<T> able(ThrowableConsumer<T> consumer)
	{
		return consumer;
	}
	
	@SuppressWarnings("unchecked")
	public static <E extends Throwable> void sneakyThrow(Throwable ex) throws E
	{
		throw (E)ex;
	}
}
