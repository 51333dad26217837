/*
 * Reports whether a named server extension is installed and current by scanning the extension list
 * fetched over the given connection. The first entry whose name contains the search string decides
 * SUCCESS or FAIL. If the list has no match, the default WARNING and "not installed" text remain.
 * Request errors are mapped to WARNING or FAIL, with the exception message as the description.
 */
package com.telsalix.search.configuration;

import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.exception.RequestException;
import com.telsalix.search.model.ExtensionModel;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.P4JavaHelper;

import java.util.List;

public class ExtensionStatus extends ServiceStatus {

    public ExtensionStatus(CloseableConnection p4, String name, String title, String extension) {
        super(name, title);
        // These defaults remain when the list is empty or nothing matches.
        status = STATUS.WARNING;
        description = "Extension not installed.";
        try {
            List<ExtensionModel> extensions = P4JavaHelper.getExtensions(p4);
            for (ExtensionModel ext : extensions) {
                // This is a substring match, so a broader name could also match. The break means
                // only the first hit in list order counts.
                if (ext.getExtension().contains(extension)) {
                    if (ext.isOutOfDate()) {
                        status = STATUS.FAIL;
                        description = "Out-of-date: " + ext.getExtension();
                    } else {
                        status = STATUS.SUCCESS;
                        description = "Installed: " + ext.getExtension();
                    }
                    break;
                }
            }
        } catch (RequestException r) {
            // Only this one error code gives WARNING; any other request error gives FAIL.
            if (r.getUniqueCode() == 7116) {
                status = STATUS.WARNING;
            } else {
                status = STATUS.FAIL;
            }
            description = r.getLocalizedMessage();
        } catch (P4JavaException p) {
            status = STATUS.FAIL;
            description = p.getLocalizedMessage();
        }
    }

    @Override
    public String getDescription() {
        return description;
    }

}
