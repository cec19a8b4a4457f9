import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream with random access by absolute position; mark is always reported as supported.
 */
public abstract class SearchableInputStream extends InputStream {

    public abstract int getPosition();

    public final boolean markSupported(){
        return true;
    }

    public abstract void seek(int position) throws IOException;
    public abstract int getLength() throws IOException;

    // looks for the first four bytes of the signature and returns their offset, or -1;
    // the stream position is restored afterwards
    public final int findSignature(byte[] signature, int signatureOffset, int signatureLength,
                                   int startOffset, int endOffset, ProgressListener progress) throws IOException {

        int savedPosition = getPosition();

        if(startOffset >= 0) seek(startOffset);

        int startPos = -1;
        int curPos = 0;

        int progressStep = 0;

        if(progress != null){

            progress.setStatus(Core.getText(581), Cp1251Text.concat3("searching ", new String(signature, 0, 4), " ..."));

            progress.setIndeterminate(false);
            progress.setProgress(getPosition());
            progress.setTotal(getPosition() + available());

            progress.refresh();

            // Cancelling returns -1 without seeking back to the saved position.
            if(progress.isCancelled()) return -1;
        }

        // Progress advances every 1% of the bytes left; for example, 50000 bytes gives a step
        // every 500 reads. Below 100 bytes the step is 0 and progress never advances.
        progressStep = available() / 100;

        int progressCounter = 0;

        while(available() > 0){

            byte t = (byte)read();

            if(t == signature[curPos]){

                if(startPos < 0) startPos = getPosition() - 1;

                curPos++;

                if(curPos >= 4) break;

            } else
            if(t == signature[0]){

                startPos = getPosition() - 1;
                curPos = 1;

            } else {

                startPos = -1;
                curPos = 0;
            }

            // endOffset is an exclusive limit on where the signature starts, so a match begun before
            // it is read to its end; a negative value searches to the end.
            if(endOffset >= 0 && getPosition() >= endOffset && startPos < 0) break;

            if(progress != null){

                progressCounter++;

                if(progressCounter == progressStep){

                    progress.advance(progressCounter);
                    progressCounter = 0;
                    progress.refresh();
                }

                if(progress.isCancelled()) return -1;
            }
        }

        seek(savedPosition);

        // a signature cut off by the end of the stream is not found
        return (curPos >= 4) ? startPos : -1;
    }
}
