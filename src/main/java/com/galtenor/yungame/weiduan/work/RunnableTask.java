/*
 * Adapts a plain Runnable to BackgroundExecutor, running it as the task's work and always
 * producing a null result.
 */
package com.galtenor.yungame.weiduan.work;

public class RunnableTask extends BackgroundExecutor<Object>{

    private Runnable runnable;

    public RunnableTask(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public Runnable call()  {
        runnable.run();
        return null;
    }
}
