/*
 * Base for background tasks that go once onto a shared, lazily started ArticleManager queue when
 * execute is called. Each task gets a global sequence number at execute time. compareTo ranks
 * tasks by priority first (higher first, null counting as NORMAL) and by sequence second, so
 * equal-priority tasks keep their submission order. Cancelling only sets a flag that subclasses
 * can check.
 */
package com.ss.android.common;

import com.ss.android.common.util.ArticleManager;
import com.ss.android.common.util.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ApiThread implements Runnable, Comparable
{
	private static ArticleManager queue = new ArticleManager();

	private static AtomicBoolean queueStarted = new AtomicBoolean(false);

	private static AtomicInteger sequenceCounter = new AtomicInteger();
	
	protected final AtomicBoolean started = new AtomicBoolean(false);
	
	protected final AtomicBoolean cancelled = new AtomicBoolean(false);
	
	private int sequence;
	
	private final String name;

	protected final Priority priority;
	
	protected ApiThread(String name, Priority priority)
	{
		this.priority = priority;
		if(StringUtils.isEmpty(name))
		{
			name = getClass().getSimpleName();
		}
		
		this.name = name;
	}
	
	public void cancel()
	{
		cancelled.compareAndSet(false, true);
	}

	public boolean isCancelled()
	{
		return cancelled.get();
	}
	
	public String getName()
	{
		return name;
	}
	
	public boolean isRepeatable()
	{
		return false;
	}
	
	public boolean isRunOnUiThread()
	{
		return false;
	}

	@Override
	public void run()
	{}

	public final void execute()
	{
		// The started flag turns repeated execute calls on one instance into no-ops, so a task
		// gets one sequence number and is enqueued at most once.
		if(started.compareAndSet(false, true))
		{
			sequence = sequenceCounter.incrementAndGet();
			// the shared queue is started lazily by the first thread executed
			if(queueStarted.compareAndSet(false, true))
			{
				queue.start();
			}
			queue.enqueue(this);
		}
	}

	public Priority getPriority()
	{
		return priority;
	}

	public int compareOrder(ApiThread other)
	{
		Priority p1 = getPriority();
		Priority p2 = other.getPriority();
		if(p1 == null)
		{
			p1 = Priority.NORMAL;
		}
		if(p2 == null)
		{
			p2 = Priority.NORMAL;
		}
		
		// A negative result means this task ranks first: HIGH against NORMAL gives 1 - 2 = -1, and
		// two NORMAL tasks with sequences 3 and 5 give -2.
		return p1 == p2 ? sequence - other.sequence : p2.ordinal() - p1.ordinal();
	}

	@Override
	public int compareTo(Object another)
	{
		return compareOrder((ApiThread) another);
	}

	public enum Priority
	{
		/** 低于普通 */
		LOW, 
		/** 通常 */
		NORMAL,
		/** 高于普通 */
		HIGH,
		/** 立即执行 ***/
		IMMEDIATE
	}
}
