package com.renvozo.library.util.ui.activity;

/**
 * Click guard. beginIgnoreNextClick returns true once, then false until endIgnoreNextClick has
 * stamped a time and 600 ms have passed, or until resetIgnoreClick. Every field access is
 * synchronized on ignoreLock.
 */
class IgnoreClickLock {

	private final Object ignoreLock = new Object();
	private boolean isIgnoring = false;
	/**
	 * -1 means endIgnoreNextClick has not been called since the guard was last granted.
	 */
	private long lastTickBeforeCancelIgnore = -1;
	/**
	 * Milliseconds.
	 */
	private static final long CANCEL_IGNORE_DELAY = 600;

	/**
	 * 开始忽略连点事件
	 * 
	 * @return 忽略操作是否生效
	 */
	boolean beginIgnoreNextClick() {
		synchronized (ignoreLock) {
			boolean result = false;
			if (!isIgnoring) {
				isIgnoring = true;
				result = true;
			} else {
				if (-1 != lastTickBeforeCancelIgnore) {
					// 600毫秒后解锁ignore
					if (System.currentTimeMillis() - lastTickBeforeCancelIgnore >= CANCEL_IGNORE_DELAY) {
						lastTickBeforeCancelIgnore = -1;
						// The guard is granted again and stays held, so each grant needs its own
						// end call.
						isIgnoring = true;
						result = true;
					}
				}
			}
			return result;
		}
	}

	/**
	 * 手动结束忽略连点事件，过一段时间后自动结束
	 * 
	 */
	void endIgnoreNextClick() {
		synchronized (ignoreLock) {
			lastTickBeforeCancelIgnore = System.currentTimeMillis();
		}
	}

	/**
	 * 重置ignore click
	 */
	void resetIgnoreClick() {
		synchronized (ignoreLock) {
			lastTickBeforeCancelIgnore = -1;
			isIgnoring = false;
		}
	}

}
