/*
 * Moves builder configurations between the builder and files chosen in SWT dialogs. Each operation
 * opens its dialog on the display thread through BrowserWindow.callOnDisplay. It then continues
 * with the chosen path on BrowserWindow's scheduler via Futures.transform. Import decodes the
 * file, deserializes a WebQueryUncompiledConfiguration and loads it into BuilderApi; export
 * encodes the data of the last compilation output and writes it.
 */
package com.syvifen.builder.api.builder;

import decoding.IoFileDecoder;

import com.google.common.base.Function;
import com.google.common.io.Files;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;

import java.io.File;
import java.util.concurrent.Callable;

import webquery.ConfigurationCompiler;

import app.browser.BrowserWindow;

import json.JsonMapper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import encoding.IoFileEncoder;

public class ImportExportHelper {
    private static final Logger logger = LoggerFactory.getLogger(ImportExportHelper.class);

    /**
     * Resolves to the imported configuration, or to null when the dialog is cancelled or any step
     * fails; errors are logged, not propagated.
     */
    public ListenableFuture<WebQueryUncompiledConfiguration> importConfiguration(final BuilderApi builderApi) {

        ListenableFuture<String> fn = BrowserWindow.callOnDisplay(new Callable<String>() {
            @Override
            public String call() {
                FileDialog fd = new FileDialog(builderApi.getBrowser().getShell(), SWT.OPEN);
                fd.setFilterExtensions(new String[]{"*.io"});
                // open returns the selected path, or null when the user cancels.
                return fd.open();
            }
        });

        return Futures.transform(fn, new Function<String, WebQueryUncompiledConfiguration>() {
            private WebQueryUncompiledConfiguration importFile(String fn) {
                if (fn == null) {
                    return null;
                }
                try {
                    byte[] bytes = Files.toByteArray(new File(fn));
                    byte[] input = new IoFileDecoder(bytes).decode();

                    JsonMapper mapper = new JsonMapper().build();
                    WebQueryUncompiledConfiguration config = mapper.deserialize(input, WebQueryUncompiledConfiguration.class);
                    // The connector GUID read from the file is discarded, so the loaded
                    // configuration carries none.
                    config.setConnectorGuid(null);

                    // The builder is first recompiled and injected with null, then recompiled with
                    // the imported configuration, and only then is the table injected.
                    builderApi.recompileAndInject(null, true);

                    builderApi.recompile(config);

                    builderApi.injectIntoTable();
                    return config;
                } catch (Exception e) {
                    logger.error("Error", e);
                    return null;
                }

            }

            @Override
            public WebQueryUncompiledConfiguration apply(String fn) {
                return importFile(fn);
            }
        }, BrowserWindow.getScheduler());
    }

    /**
     * Resolves to false at once when nothing has been compiled yet, to null when the dialog is
     * cancelled or writing fails, and to true once the file is written.
     */
    public ListenableFuture<Boolean> exportConfiguration(final BuilderApi builderApi) {
        final ConfigurationCompiler.CompilationOutput output = builderApi.getLastCompilationOutput();
        if (output == null) {
            return Futures.immediateFuture(false);
        }

        ListenableFuture<String> fn = BrowserWindow.callOnDisplay(new Callable<String>() {
            @Override
            public String call() {
                FileDialog fd = new FileDialog(builderApi.getBrowser().getShell(), SWT.SAVE);
                // With overwrite set, the dialog asks for confirmation before an existing file can
                // be chosen.
                fd.setOverwrite(true);
                fd.setFilterExtensions(new String[]{"*.io"});
                return fd.open();
            }
        });

        return Futures.transform(fn, new Function<String, Boolean>() {
            private Boolean exportFile(String fn) {
                if (fn == null) {
                    return null;
                }
                try {
                    // Uses the output captured when exportConfiguration was called, so a
                    // compilation finishing while the dialog is open does not change what is
                    // written.
                    Files.write(IoFileEncoder.encode(output.data), new File(fn));
                    return true;
                } catch (Exception e) {
                    logger.error("Error", e);
                    return null;
                }
            }

            @Override
            public Boolean apply(String fn) {
                return exportFile(fn);
            }
        }, BrowserWindow.getScheduler());
    }

}
