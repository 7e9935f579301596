package com.minotor.travelexpense2;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Starts the rates stand-in (stubs/rates/rates_server.py) on a free port of 127.0.0.1 and points
 * the app's "RatesAddress" setting at it. A null rates file serves stubs/rates/rates.json.
 */
final class RatesStandIn {

    static Process start(Context context, File ratesFile) throws Exception {
        ProcessBuilder builder = ratesFile == null
                ? new ProcessBuilder("python3", "stubs/rates/rates_server.py", "0")
                : new ProcessBuilder("python3", "stubs/rates/rates_server.py", "0", ratesFile.getPath());
        Process server = builder.redirectErrorStream(true).start();
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        context.getSharedPreferences("TRAVELEXPENSE2_INFO", Context.MODE_PRIVATE).edit()
                .putString("RatesAddress", "http://127.0.0.1:" + port + "/api/latest.json").commit();
        return server;
    }
}
