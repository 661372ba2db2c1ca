/*
 * Runnable whose run renames the current thread to the task name while the subclass's execute
 * runs, then restores the previous name.
 */
package com.renvozo.library.gamecenter.util;

/**
 * 以给定名称作为线程名执行的后台任务
 */
public abstract class NamedTask implements Runnable {
    private final String name;

    public NamedTask(String name) {
        this.name = name;
    }

    public abstract void execute();

    @Override
    public final void run() {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        thread.setName(name);
        try {
            execute();
        } finally {
            thread.setName(oldName);
        }
    }
}
