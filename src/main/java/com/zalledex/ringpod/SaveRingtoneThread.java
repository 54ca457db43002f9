package com.zalledex.ringpod;

import android.os.Looper;

import androidx.documentfile.provider.DocumentFile;

import com.zalledex.ringpod.util.FileUtils;

import java.io.File;

// Thread that writes the edited audio to its output file
class SaveRingtoneThread extends Thread {

    /**
     * Every field is read later by SaveCompleteRunnable or WriteErrorReporter on the activity
     * handler, so all are final and set once here.
     */
    final CharSequence name;
    final boolean isSaveAs;
    final int startFrame;
    final int endFrame;
    final int duration;
    final boolean useUniqueName;
    final RingdroidEditActivity ringdroidActivity;

    SaveRingtoneThread(RingdroidEditActivity activity, boolean useUniqueName, CharSequence name, boolean isSaveAs, int startFrame, int endFrame, int duration) {
        this.ringdroidActivity = activity;
        this.useUniqueName = useUniqueName;
        this.name = name;
        this.isSaveAs = isSaveAs;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.duration = duration;
    }

    @Override
    public void run() {
        // Prepares a Looper on this worker thread. showError is called directly from here,
        // while results are posted through the activity's handler.
        Looper.prepare();
        DocumentFile outDocument = null;

        // Resolve the output location
        try {
            // With useUniqueName, a new document is created in the type's save folder and outputPath is
            // taken from it. Otherwise a plain path is built, honouring isSaveAs.
            if(useUniqueName) {
                outDocument = FileUtils.createUniqueDocument(ringdroidActivity,
                        FileUtils.folderForType(ringdroidActivity.ringtoneType), name, ringdroidActivity.fileExtension);
                // A null document means no unique name was available, so the thread alerts and
                // stops before anything is written.
                if (outDocument == null){
                    ringdroidActivity.showError(new Exception(), R.string.no_unique_filename);
                    return;
                }else
                    ringdroidActivity.outputPath = outDocument.getUri().toString();
            }else
                ringdroidActivity.outputPath = ringdroidActivity.getOutputPath(name, ringdroidActivity.fileExtension, isSaveAs);
        } catch (Exception e) {
            // Any other failure while resolving the output is reported with its own exception.
            ringdroidActivity.showError(e, R.string.write_error);
            return;
        }

        // A null outputPath is handled the same way, so outFile below is never built from null.
        if (ringdroidActivity.outputPath == null) {
            ringdroidActivity.showError(new Exception(), R.string.no_unique_filename);
            return;
        }

        File outFile = new File(ringdroidActivity.outputPath);

        // Edit mode picks the write. Middle mode writes all but startFrame..endFrame, paste mode
        // inserts the clipboard at endFrame, and otherwise endFrame - startFrame frames are
        // written, e.g. 100 to 350 gives 250 frames.
        try {
            if (ringdroidActivity.editMode == RingdroidEditActivity.MODE_MIDDLE) {
                if(useUniqueName){
                    ringdroidActivity.soundFile.writeRangeToDocument(ringdroidActivity, outDocument, 0,
                            startFrame, endFrame,
                            ringdroidActivity.soundFile.getOutputSetting());
                }else
                    ringdroidActivity.soundFile.writeRangeToFile(outFile, 0,
                            startFrame, endFrame,
                            ringdroidActivity.soundFile.getOutputSetting());
            } else if (ringdroidActivity.editMode ==
                    RingdroidEditActivity.MODE_PASTE) {
                if(useUniqueName){
                    ringdroidActivity.soundFile.writePositionToDocument(ringdroidActivity, outDocument, endFrame,
                            ringdroidActivity.soundFile.getOutputSetting());
                }else
                    ringdroidActivity.soundFile.writePositionToFile(outFile, endFrame,
                            ringdroidActivity.soundFile.getOutputSetting());
            } else { // general case
                // A direct copy writes a plain file, so document output always takes the write.
                if (ringdroidActivity.soundFile.supportsDirectCopy() && !useUniqueName) {
                    ringdroidActivity.soundFile.copyFramesToFile(outFile, startFrame,
                            endFrame - startFrame);
                } else {
                    if(useUniqueName){
                        ringdroidActivity.soundFile.writeFramesToDocument(ringdroidActivity, outDocument, startFrame,
                                endFrame - startFrame);
                    }else
                        ringdroidActivity.soundFile.writeFramesToFile(outFile, startFrame,
                                endFrame - startFrame);

                }
        }
        } catch (Exception e) {
            // The dialog is dismissed first so it closes on every failure path.
            ringdroidActivity.progressDialog.dismiss();

            CharSequence errorMessage;
            // The error text is picked from the OS message. Out-of-space needs an exact match,
            // permission or read-only a substring match, and anything else, a failure with no
            // message included, gets the generic write error.
            if (e.getMessage() == null) {
                errorMessage = ringdroidActivity.getResources().getText(
                        R.string.write_error);
            }else if (e.getMessage().equals("No space left on device")) {
                errorMessage = ringdroidActivity.getResources().getText(
                        R.string.no_space_error);
            }else if(e.getMessage().contains("Permission") ||
                    e.getMessage().contains("Read-only")){
                errorMessage = ringdroidActivity.getResources().getText(
                        R.string.write_permission_error);
            }else {
                errorMessage = ringdroidActivity.getResources().getText(
                        R.string.write_error);
            }

            // handleFatalError runs later on the handler's thread, not on this worker.
            Runnable runnable = new WriteErrorReporter(this, errorMessage, e);
            ringdroidActivity.uiHandler.post(runnable);
            return;
        }

        ringdroidActivity.progressDialog.dismiss();

        // For document output the reported value comes from outDocument. Otherwise it is
        // outFile.length() in bytes.
        long fileSize = useUniqueName ? outDocument.length() : outFile.length();
        Runnable runnable = new SaveCompleteRunnable(this, fileSize);
        ringdroidActivity.uiHandler.post(runnable);
    }

}
