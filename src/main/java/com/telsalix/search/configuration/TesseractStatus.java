/*
 * At construction, checks whether Tesseract OCR can run through Tika's TesseractOCRParser and
 * records the outcome. The result is FAIL when Tesseract is missing or Tika reports a
 * configuration error, WARNING when ImageMagick cannot run, and SUCCESS otherwise.
 */
package com.telsalix.search.configuration;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.tika.exception.TikaConfigException;
import org.apache.tika.parser.external.ExternalParser;
import org.apache.tika.parser.ocr.TesseractOCRParser;
import org.apache.tika.utils.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TesseractStatus extends ServiceStatus {

    private static final Logger LOGGER = LoggerFactory.getLogger(TesseractStatus.class);

    /**
     * The checks run in order and the first problem wins, so a missing Tesseract is reported as
     * FAIL even if ImageMagick is also absent.
     */
    public TesseractStatus() {
        super("tess-status", "Tesseract");
        try {
            if (!hasTesseract()) {
                status = STATUS.FAIL;
                description = "Tesseract unavailable";
                return;
            } else if (!hasImageMagick()) {
                status = STATUS.WARNING;
                description = "Tesseract installed, but ImageMagick is missing";
                return;
            }
        } catch (TikaConfigException e) {
            status = STATUS.FAIL;
            description = "Tesseract error: " + e.getLocalizedMessage();
            return;
        }
        status = STATUS.SUCCESS;
        description = "Tesseract installed and enabled";
    }

    @Override
    public String getDescription() {
        return description;
    }

    public static boolean hasTesseract() throws TikaConfigException {
        TesseractOCRParser tesseractOCRParser = new TesseractOCRParser();
        return tesseractOCRParser.hasTesseract();
    }

    /**
     * A configured ImageMagick path that is not a directory raises TikaConfigException, which the
     * constructor turns into FAIL. Otherwise the path and program name are joined, and
     * ExternalParser.check runs that command and reports whether it could run.
     */
    public static boolean hasImageMagick() throws TikaConfigException {
        TesseractOCRParser tesseractOCRParser = new TesseractOCRParser();
        String imPath = tesseractOCRParser.getImageMagickPath();
        String imProg = TesseractOCRParser.getImageMagickProg();
        if (!StringUtils.isBlank(imPath) &&
                !Files.isDirectory(Paths.get(imPath))) {
            throw new TikaConfigException(
                    "imageMagickPath (" + imPath + ") does not exist");

        }
        String[] checkCmd = { imPath + imProg };
        return ExternalParser.check(checkCmd);
    }

}
