/*
 * Lists changelist numbers, and estimates indexing cost, for a depot path limited by an optional
 * user and an optional from/to range taken from a ChangeIndexFilter. revisionRange turns the
 * filter into a path with an @ range, and changeOptions turns the user and an all-digit lower
 * bound into -u and -e flags. getChanges asks revisionRange to leave that numeric lower bound out
 * of the path so it is applied once, as -e. getChanges streams a changes command and blocks until
 * its callback finishes, while estimateTime sums file sizes over the full range and adds a
 * measured latency.
 */
package com.telsalix.search.perforce.connection;

import com.telsalix.p4java.core.file.FileSpecBuilder;
import com.telsalix.p4java.core.file.IFileSize;
import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.p4java.impl.mapbased.server.Parameters;
import com.telsalix.p4java.option.server.ChangelistOptions;
import com.telsalix.p4java.option.server.GetFileSizesOptions;
import com.telsalix.p4java.server.CmdSpec;
import com.telsalix.search.indexer.changes.ChangeIndexFilter;
import com.telsalix.search.model.SizeEstimateModel;
import com.telsalix.search.perforce.callback.ChangesStreamingCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to list changes, limited by an optional revision range and user
 */
public class ListChangesHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(ListChangesHelper.class);

    /**
     * A null filter sets no options and queries the path "//..." with no range.
     */
    public static List<Integer> getChanges(ChangeIndexFilter filter) throws P4JavaException, InterruptedException {
        ChangelistOptions opts = new ChangelistOptions();
        // Optimising leaves an all-digit lower bound out of the path, because changeOptions passes
        // it as -e instead.
        String depotFile = revisionRange(filter, true);

        if (filter != null) {
            List<String> currentOptions = changeOptions(filter);
            opts.setOptions(currentOptions.toArray(new String[]{}));
        }
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {
            ChangesStreamingCallback callback = new ChangesStreamingCallback(p4);

            List<IFileSpec> fileSpecs = FileSpecBuilder.makeFileSpecList(depotFile);

            String[] cmdArgs = Parameters.processParameters(opts, fileSpecs, p4);

            p4.execStreamingMapCommand(CmdSpec.CHANGES.toString(), cmdArgs, null, callback, 0);
            // The loop rechecks isDone on the callback's monitor, so a wakeup before the stream
            // finishes keeps waiting.
            synchronized (callback) {
                while (!callback.isDone()) {
                    callback.wait();
                }
            }

            // A failure is only reported after the stream has finished, wrapping the callback's
            // stored exception.
            if (callback.isFail()) {
                throw new P4JavaException(callback.getException());
            }

            return callback.getChanges();
        }
    }

    public static SizeEstimateModel estimateTime(ChangeIndexFilter filter) throws P4JavaException {
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {
            // Without optimising, a numeric lower bound stays in the path, since getFileSizes gets
            // no -e option here.
            String depotFile = revisionRange(filter, false);

            List<IFileSpec> fileSpecs = FileSpecBuilder.makeFileSpecList(depotFile);
            GetFileSizesOptions opts = new GetFileSizesOptions();
            opts.setAllRevisions(true);
            opts.setSumFileSizes(true);
            List<IFileSize> result = p4.getFileSizes(fileSpecs, opts);

            // We measure the latency with a ping
            float latency = ping(p4);

            return new SizeEstimateModel(result, latency);
        }
    }

    /**
     * Ping the p4 server to measure the average request time delay (latency)
     *
     * @return the delay in ms
     */
    private static float ping(CloseableConnection p4) throws P4JavaException {
        long start = new Date().getTime();

        // Time is measured across 20 round trips and averaged; for example, 300 ms in total gives
        // 15.0 ms per request.
        int pings = 20;

        for (int i = 0; i < pings; i++) {
            p4.getServerInfo().getServerAddress();
        }

        long stop = new Date().getTime();
        long delta = stop - start;

        return (float) delta / pings;
    }

    private static List<String> changeOptions(ChangeIndexFilter filter) {
        List<String> currentOptions = new ArrayList<>();
        String user = filter.getUser();
        if (!StringUtils.isEmpty(user)) {
            // The user name is appended directly to the flag, with no space, as "-ujdoe".
            currentOptions.add("-u" + user);
        }

        String from = filter.getFrom();
        // Only an all-digit lower bound becomes -e; a label or date lower bound stays in the path
        // range (see revisionRange).
        if (isChangeNumber(from) && !StringUtils.isEmpty(from)) {
            currentOptions.add("-e" + from);
        }

        return currentOptions;
    }

    /**
     * For example, from "100" and to "200" give "//...@200" when optimising, and "//...@100,200"
     * when not.
     */
    public static String revisionRange(ChangeIndexFilter filter, boolean optimise) {
        if (filter == null) {
            return "//...";
        }

        String depotFile = filter.getDepotFile();
        if (StringUtils.isEmpty(depotFile)) {
            depotFile = "//...";
        }

        String from = filter.getFrom();
        String to = filter.getTo();
        // Optimising only applies when the lower bound is a plain change number, so a label or
        // date lower bound always stays in the path.
        optimise = optimise && isChangeNumber(from);
        if (StringUtils.isEmpty(from) && StringUtils.isEmpty(to)) {
            return depotFile;
        } else if (StringUtils.isEmpty(to) && (optimise || StringUtils.isEmpty(from))){
            return depotFile;
        } else if (!StringUtils.isEmpty(from)  && !optimise) {
            // A missing upper bound defaults to now, so from "rel1" alone gives "//...@rel1,now".
            to = (!StringUtils.isEmpty(to)) ? to : "now";
            return depotFile + "@" + from + "," + to;
        } else if (!StringUtils.isEmpty(to)) {
            // Only the upper bound goes in the path; a numeric lower bound is passed as an option
            return depotFile + "@" + to;
        } else {
            // No range limits
            return depotFile;
        }
    }

    private static boolean isChangeNumber(String text) {
        if (StringUtils.isEmpty(text)) {
            return false;
        }
        // Only ASCII digits count, so "-5", " 12" and "12a" all return false, and so does an empty
        // string.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }
}
