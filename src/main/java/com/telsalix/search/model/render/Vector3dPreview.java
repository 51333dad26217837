/*
 * Makes a preview image of a 3D model by running the external F3D viewer. The constructor copies
 * the model into a new temp folder beside the source file and locates the F3D executable. When a
 * depot file spec is given, it also lets the type's VectorModel gather the model's referenced
 * files into that folder. render builds the F3D command from size, camera angles and preview
 * format, runs it and reads back the PNG. It then deletes the temp folder, so a second render call
 * finds no input.
 */
package com.telsalix.search.model.render;

import com.telsalix.p4java.core.file.IFileSpec;
import com.telsalix.p4java.exception.P4JavaException;
import com.telsalix.search.Main;
import com.telsalix.search.configuration.ServiceConfiguration;
import com.telsalix.search.model.PreviewTypes;
import com.telsalix.search.model.VectorTypes;
import com.telsalix.search.perforce.connection.CloseableConnection;
import com.telsalix.search.perforce.connection.ConnectionSession;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.io.FileDeleteStrategy;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Vector3dPreview {
    private static final Logger LOGGER = LoggerFactory.getLogger(Vector3dPreview.class);
    /**
     * Output size in pixels and camera angles, read by render; setters take effect only if called
     * before render.
     */
    private int height = 810;
    private int width = 1440;
    private int azimuth = 20;
    private int elevation = 10;
    private final File tmpDir;    // temp directory for F3D process
    private final File input;     // model file to render
    private final File output;    // rendered preview image
    /**
     * Path of the F3D executable, resolved once in the constructor; its folder also serves as
     * working directory and library path when F3D runs.
     */
    private final String f3d;

    public Vector3dPreview(final File tmp, IFileSpec fileSpec) throws Exception {
        File parent = tmp.getParentFile();
        // Without a file spec, the folder suffix is the fixed text UUID and the name comes from
        // the temp file itself. With a spec of //depot/art/chair.obj, the folder is
        // tmpP4S-chair.obj- followed by a random UUID.
        String uuid = (fileSpec == null) ? "UUID" : UUID.randomUUID().toString();
        String name = (fileSpec == null) ? tmp.getName() : getFileName(fileSpec);
        tmpDir = new File(parent, "tmpP4S-" + name + "-" + uuid);
        input = new File(tmpDir, name);
        output = new File(tmpDir, name + "-preview.png");
        // copyFile creates the temp folder, so child files fetched next land beside the model
        // copy.
        FileUtils.copyFile(tmp, input);
        f3d = f3d();
        String ext = FilenameUtils.getExtension(name);
        // The extension picks the VectorTypes entry whose model knows how to find this format's
        // referenced files.
        fetchChildren(VectorTypes.extOf(ext), fileSpec);
    }

    private String getFileName(final IFileSpec fileSpec) {
        String depotPath = fileSpec.getDepotPathString();
        // Takes the last path segment; with no slash, lastIndexOf gives -1 and the whole string is
        // kept.
        return depotPath.substring(depotPath.lastIndexOf("/") + 1);
    }

    private void fetchChildren(VectorTypes type, final IFileSpec fileSpec) {
        if (fileSpec == null) {
            return;
        }
        // The connection closes on leaving the try. IO and connection errors are only logged, so
        // rendering still goes ahead without the referenced files.
        try (CloseableConnection p4 = ConnectionSession.getIndexConnection()) {
            VectorModel model = type.getModel();
            model.init(p4, fileSpec, tmpDir);
            model.getFiles(input);
        } catch (IOException e) {
            LOGGER.warn("Unable to process file: " + e.getLocalizedMessage());
        } catch (P4JavaException e) {
            LOGGER.warn("Unable to get connection: " + e.getLocalizedMessage());
        }
    }

    public BufferedImage render() throws Exception {
        List<String> args = new ArrayList<>();
        args.add("--fxaa");
        args.add("--camera-azimuth-angle=" + azimuth);
        args.add("--camera-elevation-angle=" + elevation);
        args.add("--resolution=" + width + "," + height);
        PreviewTypes format = ServiceConfiguration.getPreviewFormat();
        // Formats with alpha get a transparent background instead of F3D's default one.
        if (format.isAlpha()) {
            args.add("--no-background");
        }

        args.add("--input");
        // The quotes keep a path containing spaces as one argument on the built command line.
        args.add("\"" + input.getAbsolutePath() + "\"");
        args.add("--output");
        args.add("\"" + output.getAbsolutePath() + "\"");

        CommandLine cmdLine = getCommand();
        for (String arg: args) {
            cmdLine.addArgument(arg);
        }
        Map<String, String> env = new HashMap<>(System.getenv());
        LOGGER.debug("F3D path: " + f3d);
        // F3D's own folder becomes LD_LIBRARY_PATH and the working directory, so libraries next to
        // the executable are found. For example, <program folder>/f3d/f3d-1.3.1-linux/f3d gives
        // <program folder>/f3d/f3d-1.3.1-linux.
        Path libPath = Paths.get(f3d).getParent();
        LOGGER.debug("F3D lib: " + libPath);
        env.put("LD_LIBRARY_PATH", libPath.toString());
        for (Map.Entry<String, String> e : env.entrySet()) {
            // Only variable names are logged, not their values.
            LOGGER.debug(e.getKey());
        }
        try {
            DefaultExecutor executor = new DefaultExecutor();
            executor.setWorkingDirectory(libPath.toFile());
            // execute blocks until F3D exits and throws on an exit code other than the expected
            // success value, so the output file is read only after a run it accepts.
            int code = executor.execute(cmdLine, env);
            LOGGER.debug("FD3 completed with code: " + code);
            // The image is read before the finally block deletes the folder that holds it.
            return ImageIO.read(output);
        } finally {
            cleanup();
        }
    }

    private void cleanup() throws IOException {
        // FORCE removes the folder and everything fetched into it, the input copy included.
        FileDeleteStrategy.FORCE.delete(tmpDir);
    }

    /**
     * Looks for F3D first under the folder holding the running jar or classes, then under the
     * process working directory, and throws when neither has it.
     */
    private String f3d() throws Exception {
        CodeSource codeSource = Main.class.getProtectionDomain().getCodeSource();
        // URI.getPath decodes percent escapes, so a folder name with spaces maps to the real
        // folder.
        File jarFile = new File(codeSource.getLocation().toURI().getPath());
        String programFolder = jarFile.getParentFile().getPath();
        String f3dPath = getF3dPath(programFolder);
        if (isF3dExist(f3dPath)) {
            return f3dPath;
        }

        programFolder = System.getProperty("user.dir");
        f3dPath = getF3dPath(programFolder);
        if (isF3dExist(f3dPath)) {
            return f3dPath;
        }

        throw new Exception("F3d not found!");
    }

    private boolean isF3dExist(String fullPath) {
        boolean ret = false;

        File f = new File(fullPath);
        if (f.exists()) {
            ret = true;
        }
        return ret;
    }

    private String getF3dPath(String programFolder) {
        String f3dPath = "";
        // Chooses the bundled build by the lower-cased os.name; e.g. Windows 10 gives
        // f3d/f3d-1.3.1-win64/f3d.exe under the program folder.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.contains("win")) {
            f3dPath = programFolder + File.separator + "f3d" + File.separator + "f3d-1.3.1-win64" + File.separator + "f3d.exe";
        }

        if (os.contains("mac")) {
            f3dPath = programFolder + File.separator + "f3d" + File.separator + "f3d-1.3.1-mac" + File.separator + "f3d";
        }

        if (os.contains("nix") || os.contains("nux")) {
            f3dPath = programFolder + File.separator + "f3d" + File.separator + "f3d-1.3.1-linux" + File.separator + "f3d";
        }
        return f3dPath;
    }

    private CommandLine getCommand() throws Exception {
        String os = System.getProperty("os.name").toLowerCase();

        if (os.contains("win")) {
            return new CommandLine(f3d);
        }

        if (os.contains("mac")) {
            return new CommandLine(f3d);
        }

        // On Linux, F3D runs under xvfb-run -a, which provides a virtual X display on a free
        // server number so rendering needs no real screen.
        if (os.contains("nix") || os.contains("nux")) {
            CommandLine cmd = new CommandLine("xvfb-run");
            cmd.addArgument("-a");
            cmd.addArgument(f3d);
            return cmd;
        }

        throw new Exception("OS not supported: " + os);
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getAzimuth() {
        return azimuth;
    }

    public void setAzimuth(int azimuth) {
        this.azimuth = azimuth;
    }

    public int getElevation() {
        return elevation;
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }
}
