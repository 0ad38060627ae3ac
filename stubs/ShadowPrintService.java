package stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the phone's print service, which Robolectric lacks: it keeps the name of each job. */
@Implements(PrintManager.class)
public class ShadowPrintService {

    public static final List<String> JOBS = new CopyOnWriteArrayList<>();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        if (documentAdapter == null) throw new IllegalArgumentException("documentAdapter cannot be null");
        // Only records the name and gives null, whereas Android returns a PrintJob and drives the
        // adapter.
        JOBS.add(printJobName);
        return null;
    }
}
