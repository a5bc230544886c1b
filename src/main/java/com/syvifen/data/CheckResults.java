/*
 * Holds a check status with the results of each test query, and derives per-page response and CPU
 * times. Each metric divides a test's milliseconds by its page count, sums these per-page values,
 * and averages them.
 */
package com.syvifen.data;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class CheckResults {

    private Status status;
    private List<CheckTestResult> results;

    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class CheckTestResult {
        private TestQuery test;
        private ConnectorTestResult result;
    }

    /**
     * Example: 300 ms over 3 pages and 500 ms over 5 pages give 100 + 100 = 200, and dividing by a
     * count of 2 returns 100.
     */
    public int calculateResponseTime() {
        if (results == null || results.size() == 0) {
            return 0;
        }

        int count = 0;
        int total = 0;
        for (CheckTestResult result : results) {
            // A null or zero page count excludes the test, which also avoids dividing by zero; if
            // no test counts, 0 is returned.
            if (result.getResult().getActualPages() != null && result.getResult().getActualPages() != 0) {
                count++;
                total += result.getResult().getResponseMilliseconds() / result.getResult().getActualPages();
            }
        }

        // We don't average if it's less than 2.
        if (count > 1) {
            // Integer division truncates, so 250 over 2 tests returns 125, and 251 also returns
            // 125.
            total = total / count;
        }

        return total;
    }

    /**
     * Uses the same per-page rule as response time, averaging from two counted tests upward.
     */
    public int calculateCpuTime() {
        if (results == null || results.size() == 0) {
            return 0;
        }

        int count = 0;
        int total = 0;
        for (CheckTestResult result : results) {
            if (result.getResult().getActualPages() != null && result.getResult().getActualPages() != 0) {
                count++;
                // The only difference from response time is that CPU milliseconds are summed here.
                total += result.getResult().getCpuMilliseconds() / result.getResult().getActualPages();
            }
        }

        // We don't average if it's less than 2.
        if (count > 1) {
            total = total / count;
        }

        return total;
    }
}
