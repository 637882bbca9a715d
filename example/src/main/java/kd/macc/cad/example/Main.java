package kd.macc.cad.example;

import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;

/**
 * Plays the host's part: opens the stand-in database, runs the seed SQL file, sets the current
 * user, runs one job and prints what it returned and the rows of each --show query.
 * Usage: seed.sql [--user id] [command [args...]] [--show "select ..."]...
 */
public class Main {
    public static void main(String[] args) throws Exception {
        List<String> jobArgs = new ArrayList<>();
        List<String> shows = new ArrayList<>();
        String user = "1";
        for (int i = 1; i < args.length; i++) {
            if ("--show".equals(args[i])) {
                shows.add(args[++i]);
            } else if ("--user".equals(args[i])) {
                user = args[++i];
            } else {
                jobArgs.add(args[i]);
            }
        }
        try (Reader seed = new FileReader(args[0])) {
            DB.runScript(seed);
        }
        RequestContext.get().setUserId(user);
        if (!jobArgs.isEmpty()) {
            System.out.println("result: " + run(jobArgs.get(0), jobArgs.subList(1, jobArgs.size())));
        }
        for (String sql : shows) {
            System.out.println(sql);
            for (Map<String, Object> row : DB.queryForPrint(sql)) {
                System.out.println("  " + row);
            }
        }
    }

    private static Object run(String command, List<String> args) {
        switch (command) {
            default:
                throw new IllegalArgumentException("unknown command: " + command);
        }
    }
}
