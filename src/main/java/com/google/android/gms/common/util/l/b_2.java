/*
 * Creates threads from the default executor factory and names each one as the given name followed
 * by a bracketed counter, such as "worker[0]", then "worker[1]". The counter belongs to the
 * factory instance. Each task is wrapped so that its thread first sets its Android priority to 0.
 */
package com.google.android.gms.common.util.l;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class b_2 implements ThreadFactory {
	private final ThreadFactory c;
	private final AtomicInteger b;
	private final String a;

	public b_2(String name) {
		this(name, 0);
	}

	private b_2(String name, int i) {
		this.b = new AtomicInteger();
		this.c = Executors.defaultThreadFactory();
		// A null name fails here, before any thread can be made.
		Preconditions.checkNotNull(name, "Name must not be null");
		this.a = name;
	}

	@Override
	public Thread newThread(Runnable r) {
		Runnable priorityRunnable = new c_2(r, 0);
		Thread newThread = this.c.newThread(priorityRunnable);
		String str = this.a;
		// getAndIncrement returns the value before it adds one, so the first thread gets 0.
		int incrementAndGet = this.b.getAndIncrement();
		// The capacity, name length plus 13, is only a size hint for the builder.
		newThread.setName(new StringBuilder((String.valueOf(str).length() + 13)).append(str).append("[").append(incrementAndGet).append("]").toString());
		return newThread;
	}
}
