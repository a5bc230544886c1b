package app.crawl;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;

import lombok.SneakyThrows;
import lombok.Value;

/**
 * Persistent priority queue of crawl targets in an H2 database under the store directory. Targets
 * wait in the database (PENDING), are loaded n at a time, highest priority first, into the
 * in-memory buffer (QUEUE), stay QUEUE while their task runs and are DONE once it ended. Each URL is
 * stored once.
 */
public class CrawlQueue {

    /**
     * States are stored by name in a VARCHAR(10) column. Renaming a constant strands rows already
     * stored, and names must fit in 10 characters.
     */
    public enum State {
        PENDING, QUEUE, DONE
    }

    /**
     * What the store held when it was opened: targets still to crawl and targets already crawled.
     */
    @Value
    public static class Result {
        int pending;
        int done;
    }

    private final File storeDir;
    private final ResponseHandler responseHandler;
    private final Crawler crawler;
    private final int batchSize;
    /**
     * Targets loaded from the database but not yet handed out; their rows are in state QUEUE.
     */
    final Deque<CrawlTarget> buffer = new ArrayDeque<>();
    Connection connection;

    public CrawlQueue(File storeDir, ResponseHandler responseHandler, Crawler crawler, int batchSize) {
        this.storeDir = storeDir;
        this.responseHandler = responseHandler;
        this.crawler = crawler;
        this.batchSize = batchSize;
    }

    /**
     * Until open is called, poll, contains, done and count act as on an empty store.
     */
    public synchronized Result open() throws SQLException {
        storeDir.mkdirs();
        // H2 keeps the database in files named from "queue" inside storeDir, so a later open
        // resumes the same crawl.
        connection = DriverManager.getConnection("jdbc:h2:" + new File(storeDir, "queue").getAbsolutePath());
        try (Statement statement = connection.createStatement()) {
            // The UNIQUE URL gives each URL one row, which is why state updates go by URL.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS TARGETS (ID BIGINT AUTO_INCREMENT PRIMARY KEY,"
                    + " URL VARCHAR NOT NULL UNIQUE, DEPTH INT NOT NULL, PRIORITY INT NOT NULL, STATE VARCHAR(10) NOT NULL)");
        }
        // Targets that sat in the buffer or ran when a crawl stopped wait again.
        try (PreparedStatement statement = connection.prepareStatement("UPDATE TARGETS SET STATE = ? WHERE STATE = ?")) {
            statement.setString(1, State.PENDING.name());
            statement.setString(2, State.QUEUE.name());
            statement.executeUpdate();
        }
        // Counted after the reset, so pending includes the targets that were in flight when the
        // crawl stopped.
        return new Result(count(State.PENDING), count(State.DONE));
    }

    /**
     * The next target as a task, or null when nothing waits (or the store is closed).
     */
    @SneakyThrows
    public synchronized CrawlTask poll() {
        if (connection == null) {
            return null;
        }
        // The database is read only when the buffer is empty. A target added later with a higher
        // priority waits until the current batch has been handed out.
        if (buffer.isEmpty()) {
            // ID breaks priority ties, so targets of equal priority come out in insertion order.
            try (PreparedStatement select = connection.prepareStatement(
                    "SELECT ID, URL, DEPTH FROM TARGETS WHERE STATE = ? ORDER BY PRIORITY DESC, ID LIMIT ?");
                 PreparedStatement update = connection.prepareStatement("UPDATE TARGETS SET STATE = ? WHERE ID = ?")) {
                select.setString(1, State.PENDING.name());
                select.setInt(2, batchSize);
                try (ResultSet rs = select.executeQuery()) {
                    while (rs.next()) {
                        buffer.add(new CrawlTarget(rs.getString(2), rs.getInt(3)));
                        // Each row is marked QUEUE as it is loaded, so the next batch query does
                        // not pick it again.
                        update.setString(1, State.QUEUE.name());
                        update.setLong(2, rs.getLong(1));
                        update.executeUpdate();
                    }
                }
            }
        }
        CrawlTarget target = buffer.poll();
        if (target == null) {
            return null;
        }
        return new CrawlTask(crawler, responseHandler, target);
    }

    /**
     * The task of the target ended.
     */
    @SneakyThrows
    public synchronized void done(CrawlTarget target) {
        if (connection != null) {
            setState(target, State.DONE);
        }
    }

    /**
     * True when the URL of the target was ever queued in this store.
     */
    @SneakyThrows
    public synchronized boolean contains(CrawlTarget target) {
        if (connection == null) {
            return false;
        }
        // Rows in any state match, so a URL that was already crawled is not added again.
        try (PreparedStatement statement = connection.prepareStatement("SELECT 1 FROM TARGETS WHERE URL = ?")) {
            statement.setString(1, target.url);
            try (ResultSet rs = statement.executeQuery()) {
                return rs.next();
            }
        }
    }

    /**
     * Stores the target as PENDING; false when its URL is already stored.
     */
    public synchronized boolean add(CrawlTarget target, int priority) throws Exception {
        // contains and the INSERT run under the same lock, so two threads cannot both insert one
        // URL through this queue.
        if (contains(target)) {
            return false;
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO TARGETS (URL, DEPTH, PRIORITY, STATE) VALUES (?, ?, ?, ?)")) {
            statement.setString(1, target.url);
            statement.setInt(2, target.depth);
            statement.setInt(3, priority);
            statement.setString(4, State.PENDING.name());
            return statement.executeUpdate() == 1;
        }
    }

    @SneakyThrows
    public synchronized int count(State state) {
        if (connection == null) {
            return 0;
        }
        try (PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM TARGETS WHERE STATE = ?")) {
            statement.setString(1, state.name());
            try (ResultSet rs = statement.executeQuery()) {
                // COUNT(*) always returns exactly one row.
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    private void setState(CrawlTarget target, State state) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("UPDATE TARGETS SET STATE = ? WHERE URL = ?")) {
            statement.setString(1, state.name());
            statement.setString(2, target.url);
            statement.executeUpdate();
        }
    }
}
