/*
 * Runs background Action objects one after another on a single java.util.Timer thread, while a
 * second timer polls the running Action every 50 ms, after that Action's timeout delay, and
 * mirrors its status in an Alert. scheduleTask wraps an Action in a TimerTask that records itself
 * in currentTask, starts its poll task, calls execute, shows a result alert for statuses 6 and 5,
 * and in a finally block clears its Action, dismisses the alert and cancels the poll task. The
 * poll task, that finally block and both cancel methods all hold lock, so a poll never acts on an
 * Action the finally block has just cleared. cancelAll cancels the current task and both timers,
 * and the next scheduleTask creates fresh timers.
 */
package unnamed;

import com.elravan.mre.midp.MIDPMoblet;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs one Action at a time on taskTimer. A second poll timer shows the progress, error or
 * cancel alert while the task runs.
 */
public final class ActionRunner {

    /**
     * Guards each running task's Action field and each poll task's alert and owner fields, so
     * polling, finishing and cancelling never interleave.
     */
    public static final Object lock;
    /**
     * Set at the start of each run and not cleared when the run ends, so after a task finishes
     * this still refers to it until cancelAll runs.
     */
    public static TimerTask currentTask;
    /**
     * Created lazily by scheduleTask and set to null by cancelAll.
     */
    public static Timer pollTimer;
    public static Timer taskTimer;

    /**
     * The delay is 0, so the Action starts as soon as taskTimer's thread is free, and Actions
     * scheduled earlier run first. If taskTimer was cancelled, schedule throws
     * IllegalStateException and the catch branch schedules the same task body on a new Timer.
     */
    public static void scheduleTask(final Action backgroundTask) {
        if (ActionRunner.taskTimer == null) {
            ActionRunner.taskTimer = new Timer();
        }
        try {
            ActionRunner.taskTimer.schedule(new TimerTask() {
                // Per-task copy of the Action; the finally block sets it to null, which the poll
                // task and cancel both check.
                private Action task = backgroundTask;

                @Override
                public final void run() {
                    // Stored so cancelAll can reach the running task and its Action.
                    ActionRunner.currentTask = this;
                    // One Alert per run, shared by the poll task and the result display after
                    // execute.
                    final Alert dialog = new Alert();
                    final TimerTask ownerTask = this;
                    final TimerTask pollTask = new TimerTask() {
                        public Alert alert;
                        public TimerTask owner;

                        {
                            this.alert = dialog;
                            this.owner = ownerTask;
                        }

                        @Override
                        public final void run() {
                            synchronized (ActionRunner.lock) {
                                // owner is null once pollTask was cancelled, and task is null once
                                // the run has finished; in either case nothing is shown.
                                if (this.owner != null && task != null) {
                                    final MainCanvas canvas = MIDPMoblet.getInstance().getCanvas();
                                    // covered is true when some dialog other than this alert is on
                                    // top; the alert is then left alone, as it also is while the
                                    // canvas is transitioning.
                                    final boolean covered = !canvas.isTopDialog(this.alert) && canvas.hasDialogs();
                                    if (!canvas.isTransitioning() && !covered) {
                                        // Status 6 shows alert kind 5 and status 5 shows kind 2.
                                        // Status 1 shows kind 4, dismissable only if the Action
                                        // allows cancel. Any other status leaves the alert as it
                                        // is.
                                        switch (task.getStatus()) {
                                            case 6: {
                                                this.alert.show(5, task.getMessage());
                                                break;
                                            }
                                            case 5: {
                                                this.alert.show(2, task.getMessage());
                                                break;
                                            }
                                            case 1: {
                                                this.alert.allowDismiss = task.isShowCancel();
                                                this.alert.show(4, task.getMessage());
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public final boolean cancel() {
                            synchronized (ActionRunner.lock) {
                                this.alert = null;
                                this.owner = null;
                                return super.cancel();
                            }
                        }
                    };
                    try {
                        if (ActionRunner.pollTimer == null) {
                            ActionRunner.pollTimer = new Timer();
                        }
                        try {
                            // The first poll comes after task.timeout milliseconds and then every
                            // 50 ms, so a progress alert appears only if the Action is still
                            // running when that delay ends.
                            ActionRunner.pollTimer.schedule(pollTask, this.task.timeout, 50L);
                        }
                        catch (IllegalStateException ex) {
                            // Reached when pollTimer was cancelled, for example by cancelAll. The
                            // task is scheduled once more on a replacement timer.
                            ActionRunner.pollTimer = new Timer();
                            ActionRunner.pollTimer.schedule(pollTask, this.task.timeout, 50L);
                        }
                        // execute runs synchronously on taskTimer's thread, so the next queued
                        // Action waits until it returns.
                        this.task.execute();
                        // Status 6 and 5 lead to the same alerts the poll task would show. Other
                        // statuses show nothing here.
                        switch (this.task.getStatus()) {
                            case 6: {
                                dialog.show(5, this.task.getMessage());
                                break;
                            }
                            case 5: {
                                dialog.show(2, this.task.getMessage());
                                break;
                            }
                        }
                    }
                    catch (Exception ex) {
                        // Any exception from scheduling the poll or from execute becomes a kind 2
                        // alert showing the exception class and message, followed by the Action's
                        // own message.
                        dialog.show(2, ex.getClass().getName() + ":" + ex.getMessage() + " : " + this.task.getMessage());
                        ex.printStackTrace();
                    }
                    finally {
                        // Clearing the Action, dismissing and cancelling the poll as one locked
                        // step stops a poll that runs concurrently from re-showing the alert after
                        // the dismissal.
                        synchronized (ActionRunner.lock) {
                            this.task = null;
                            dialog.dismiss();
                            pollTask.cancel();
                        }
                    }
                }

                // Cancels the Action while it is still running; after the finally block
                // has run, task is null and only the TimerTask is cancelled.
                @Override
                public final boolean cancel() {
                    synchronized (ActionRunner.lock) {
                        if (this.task != null) {
                            this.task.cancel();
                        }
                        return super.cancel();
                    }
                }
            }, 0L);
            return;
        }
        catch (IllegalStateException ex) {
            ActionRunner.taskTimer = new Timer();
            // Same task body as the first branch, scheduled with no delay on the replacement
            // timer.
            ActionRunner.taskTimer.schedule(new TimerTask() {
                private Action task = backgroundTask;

                @Override
                public final void run() {
                    ActionRunner.currentTask = this;
                    final Alert dialog = new Alert();
                    final TimerTask ownerTask = this;
                    final TimerTask pollTask = new TimerTask() {
                        public Alert alert;
                        public TimerTask owner;

                        {
                            this.alert = dialog;
                            this.owner = ownerTask;
                        }

                        @Override
                        public final void run() {
                            synchronized (ActionRunner.lock) {
                                if (this.owner != null && task != null) {
                                    final MainCanvas canvas = MIDPMoblet.getInstance().getCanvas();
                                    final boolean covered = !canvas.isTopDialog(this.alert) && canvas.hasDialogs();
                                    if (!canvas.isTransitioning() && !covered) {
                                        switch (task.getStatus()) {
                                            case 6: {
                                                this.alert.show(5, task.getMessage());
                                                break;
                                            }
                                            case 5: {
                                                this.alert.show(2, task.getMessage());
                                                break;
                                            }
                                            case 1: {
                                                this.alert.allowDismiss = task.isShowCancel();
                                                this.alert.show(4, task.getMessage());
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        @Override
                        public final boolean cancel() {
                            synchronized (ActionRunner.lock) {
                                this.alert = null;
                                this.owner = null;
                                return super.cancel();
                            }
                        }
                    };
                    try {
                        if (ActionRunner.pollTimer == null) {
                            ActionRunner.pollTimer = new Timer();
                        }
                        try {
                            ActionRunner.pollTimer.schedule(pollTask, this.task.timeout, 50L);
                        }
                        catch (IllegalStateException ex) {
                            ActionRunner.pollTimer = new Timer();
                            ActionRunner.pollTimer.schedule(pollTask, this.task.timeout, 50L);
                        }
                        this.task.execute();
                        switch (this.task.getStatus()) {
                            case 6: {
                                dialog.show(5, this.task.getMessage());
                                break;
                            }
                            case 5: {
                                dialog.show(2, this.task.getMessage());
                                break;
                            }
                        }
                    }
                    catch (Exception ex) {
                        dialog.show(2, ex.getClass().getName() + ":" + ex.getMessage() + " : " + this.task.getMessage());
                        ex.printStackTrace();
                    }
                    finally {
                        synchronized (ActionRunner.lock) {
                            this.task = null;
                            dialog.dismiss();
                            pollTask.cancel();
                        }
                    }
                }

                @Override
                public final boolean cancel() {
                    synchronized (ActionRunner.lock) {
                        if (this.task != null) {
                            this.task.cancel();
                        }
                        return super.cancel();
                    }
                }
            }, 0L);
        }
    }

    /**
     * The current task is cancelled first, so a running Action receives its own cancel. Cancelling
     * a Timer discards its queued tasks and lets a task that is already running finish, so Actions
     * still waiting in taskTimer are never executed.
     */
    public static void cancelAll() {
        if (ActionRunner.currentTask != null) {
            ActionRunner.currentTask.cancel();
            ActionRunner.currentTask = null;
        }
        if (ActionRunner.pollTimer != null) {
            ActionRunner.pollTimer.cancel();
            ActionRunner.pollTimer = null;
        }
        if (ActionRunner.taskTimer != null) {
            ActionRunner.taskTimer.cancel();
            ActionRunner.taskTimer = null;
        }
    }

    static {
        // currentTask starts null, so cancelAll does nothing with tasks before the first run.
        lock = new Object();
        ActionRunner.currentTask = null;
    }
}
