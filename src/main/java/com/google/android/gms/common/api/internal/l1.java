package com.google.android.gms.common.api.internal;

import android.os.DeadObjectException;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import com.google.android.gms.common.api.Status;

public abstract class l1 {
	/**
	 * The int argument is not stored.
	 */
	public l1(int i) {
	}

	/**
	 * Wraps a RemoteException as a Status with code 8. The size prefix is added only when i.b()
	 * holds. A null message appends "null".
	 */
	private static Status a(RemoteException exception) {
		StringBuilder builder = new StringBuilder();
		if (com.google.android.gms.common.util.i.b() && (exception instanceof TransactionTooLargeException)) {
			builder.append("TransactionTooLargeException: ");
		}
		builder.append(exception.getLocalizedMessage());
		return new Status(8, builder.toString());
	}

	public abstract void a(Status status);

	public abstract void a(g.a_2<?> holder) throws DeadObjectException;

	public abstract void a(s2 entry, boolean flag);

	public abstract void a(RuntimeException exception);
}
