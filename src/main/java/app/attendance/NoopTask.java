/*
 * A Runnable whose run method returns at once without doing anything.
 */
package app.attendance;

class NoopTask implements Runnable {
    public void run() {
    }
}
