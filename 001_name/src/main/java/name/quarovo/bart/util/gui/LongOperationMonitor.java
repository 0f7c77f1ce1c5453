/*
 * Shows a modal progress dialog that the user cannot close while a Runnable executes on a separate
 * thread. A static run method builds the dialog and calls setVisible(true), which blocks the
 * caller because the dialog is modal. When the window opens, a listener starts an OperationRunner
 * thread, which runs the work and then disposes the dialog, releasing the blocked call. Any
 * Throwable from the work is stored on the dialog, so callers read getThrowable after run returns.
 */
package name.quarovo.bart.util.gui;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class LongOperationMonitor extends JDialog {
    //
    private final String message;
    private final Runnable runnable;
    /**
     * Written by the worker thread just before dispose, and read by the caller once run has
     * returned.
     */
    private Throwable throwable=null;
    //
    private JLabel jLabel1;
    private JProgressBar jProgressBar1;
    //
    public static void main(String[] args) {
        // The cast picks the Dialog overload of run.
        LongOperationMonitor.run((Dialog)null,"Długa operacja",new Runnable() {
            public void run() {
                try {
                    System.err.println("Start");
                    Thread.sleep(5000);
                    System.err.println("DONE");
                }catch (Exception e) {

                }
            }
        });
    }
    /**
     * Both run overloads are synchronized on the class and block until the dialog closes, so a
     * second caller waits until the first operation finishes. The returned dialog is already
     * disposed and is useful only for getThrowable.
     */
    public static synchronized LongOperationMonitor run(Frame parent, String message,Runnable runnable) {
        LongOperationMonitor lom=new LongOperationMonitor(parent,message,runnable);
        lom.setVisible(true);
        return lom;
    }
    public static synchronized LongOperationMonitor run(Dialog parent, String message,Runnable runnable) {
        LongOperationMonitor lom=new LongOperationMonitor(parent,message,runnable);
        lom.setVisible(true);
        return lom;
    }
    /** Creates new form LongOperationMonitor */
    private LongOperationMonitor(Dialog parent,String message,Runnable runnable) {
        super(parent);
        this.message=message;
        this.runnable=runnable;
        initComponents();
        //
        SwingUtil.center(this);
    }
    private LongOperationMonitor(Frame parent,String message,Runnable runnable) {
        super(parent);
        this.message=message;
        this.runnable=runnable;
        initComponents();
        //
        SwingUtil.center(this);
    }
    /**
     * The worker starts when the dialog has opened, because for a modal dialog
     * super.setVisible(true) does not return until the dialog is closed, and a dispose before the
     * dialog is shown would leave it open.
     */
    public void setVisible(boolean b) {
        if(b) {
            //operacja startuje w tle, gdy modalny dialog jest juz otwarty
            addWindowListener(new WindowAdapter() {
                public void windowOpened(WindowEvent e) {
                    // The worker gets this dialog so it can dispose it and record a failure on it.
                    new Thread(new OperationRunner(runnable,LongOperationMonitor.this),"SWING background invoker").start();
                }
            });
        }
        super.setVisible(b);
    }

    private static class OperationRunner implements Runnable {
        private final Runnable runnable;
        private final LongOperationMonitor dialog;
        //
        public OperationRunner(Runnable runnable, LongOperationMonitor dialog) {
            this.runnable=runnable;
            this.dialog=dialog;
        }

        //
        public void run() {
            try {
                // The 150 ms pause gives the modal dialog time to start waiting before short work
                // can finish and dispose it.
                Thread.sleep(150);
                // Catching every Throwable, including Errors, means the failure is recorded for
                // the caller rather than ending only this thread.
                runnable.run();
            }catch (Throwable e) {
                e.printStackTrace();
                dialog.throwable=e;
            }finally {
                // Disposing ends the modal wait inside run on the caller's thread. Without it the
                // dialog would stay open, since its close button does nothing.
                dialog.dispose();
            }
        }
    }
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        jLabel1 = new JLabel();
        jProgressBar1 = new JProgressBar();

        // The user cannot close the window; only the worker's dispose ends it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Przetwarzanie...");
        // Modal, so setVisible(true) in run blocks until the worker disposes the dialog.
        setModal(true);
        jLabel1.setFont(new Font("sansserif", Font.PLAIN, 15));
        jLabel1.setText(message);

        // Indeterminate because the Runnable reports no progress.
        jProgressBar1.setIndeterminate(true);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The bar prefers 388 pixels but has no upper limit, so it stretches with the dialog
        // width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jLabel1)
                        .addComponent(jProgressBar1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 388, Short.MAX_VALUE))
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(jLabel1)
                    .addGap(18, 18, 18)
                    .addComponent(jProgressBar1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Packing sizes the dialog before the constructor centers it, so centering uses the real
        // size.
        pack();
    }
    //
    /**
     * Zwraca komponent <code>throwable</code> property.
     * @return The value of throwable
     */
    public Throwable getThrowable() {
        // Null when the runnable finished without throwing.
        return this.throwable;
    }

}
