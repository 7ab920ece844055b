// Stand-in of the host API: work an app runs off the Swing thread.
package org.renriria.nogaos.api.apps;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Background threads of one app; what is still running when the window closes is stopped. */
public final class BackgroundTasks {

    /** A running piece of work on its own thread. */
    public static final class Task {
        private final Thread thread;

        private Task(Thread thread) {
            this.thread = thread;
        }

        /** Interrupts the work; the work decides how soon it ends. */
        public void cancel() {
            thread.interrupt();
        }

        public boolean isDone() {
            return !thread.isAlive();
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private final List<ExecutorService> lanes = new ArrayList<>();

    /** Runs the work on a thread of its own. */
    public synchronized Task run(String name, Runnable work) {
        Thread thread = Thread.ofPlatform().name(name).daemon().unstarted(work);
        Task task = new Task(thread);
        tasks.removeIf(Task::isDone);
        tasks.add(task);
        thread.start();
        return task;
    }

    /** A lane that runs the work handed to it one after another, on one thread. */
    public synchronized ExecutorService serial(String name) {
        ExecutorService lane = Executors.newSingleThreadExecutor(Thread.ofPlatform().name(name).daemon().factory());
        lanes.add(lane);
        return lane;
    }

    /** Stops all: the host calls it when the app's window closes. */
    public synchronized void stopAll() {
        tasks.forEach(Task::cancel);
        tasks.clear();
        lanes.forEach(ExecutorService::shutdown);
        lanes.clear();
    }
}
