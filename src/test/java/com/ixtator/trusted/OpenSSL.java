package com.ixtator.trusted;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Test helper: runs the openssl command with the GOST engine in a folder. */
public final class OpenSSL
{
    private OpenSSL()
    {
    }

    /** Runs "openssl args..." in dir, with -engine gost after the command word; returns its output. */
    public static String run(File dir, String... args) throws Exception
    {
        List<String> cmd = new ArrayList<>(Arrays.asList("openssl", args[0], "-engine", "gost"));
        cmd.addAll(Arrays.asList(args).subList(1, args.length));
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), String.join(" ", cmd) + "\n" + out);
        return out;
    }
}
