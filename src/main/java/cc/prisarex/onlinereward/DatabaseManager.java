/*
 * Stores per-player online time in one onlinereward_data table, reached through a static HikariCP
 * pool backed by either MySQL or a local SQLite file, as chosen by the database.type key in
 * MainClass.config. init must run before any other method, since it builds the pool and creates
 * the table. Each later method borrows a pooled connection, runs one or two statements and returns
 * it through try-with-resources. MySQL adds time with a single upsert, while SQLite runs an UPDATE
 * and inserts only when no row matched. SQLException is printed and swallowed, so callers get
 * false, an empty map or no effect instead of an exception.
 */
package cc.prisarex.onlinereward;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class DatabaseManager {
    private final JavaPlugin plugin;
    /**
     * Public and static, so one pool is shared by every instance; it stays null when database.type
     * is neither MYSQL nor SQL, which close checks for.
     */
    public static HikariDataSource dataSource;

    public DatabaseManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The type match is case-sensitive, so only the exact strings MYSQL and SQL pick a backend; a
     * missing key makes getString return null and the equals call throw.
     */
    public void init() {
        if (MainClass.config.getString("database.type").equals("MYSQL")) {
            HikariConfig config = new HikariConfig();
            config.setJdbcUrl("jdbc:mysql://" + plugin.getConfig().getString("database.host") + ":" + plugin.getConfig().getString("database.port") + "/" + plugin.getConfig().getString("database.name") + plugin.getConfig().getString("database.parm"));
            config.setUsername(plugin.getConfig().getString("database.user"));
            config.setPassword(plugin.getConfig().getString("database.password"));
            // These driver properties turn on client-side prepared statement caching, keeping up
            // to 250 statements of up to 2048 characters of SQL each.
            config.addDataSourceProperty("cachePrepStmts", "true");
            config.addDataSourceProperty("prepStmtCacheSize", "250");
            config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
            dataSource = new HikariDataSource(config);
        } else if (MainClass.config.getString("database.type").equals("SQL")) {
            HikariConfig config = new HikariConfig();
            config.setDriverClassName("org.sqlite.JDBC");
            config.setJdbcUrl("jdbc:sqlite:./plugins/OnlineReward-NEXT/data.db");
            // With a single connection, every call in this class waits its turn on the same SQLite
            // connection.
            config.setMaximumPoolSize(1);
            config.setConnectionTestQuery("SELECT 1");
            dataSource = new HikariDataSource(config);
        }

        // Runs for both backends; the player_name primary key it declares is what the MySQL upsert
        // and the SQLite update-then-insert rely on to find an existing row.
        createTable();
    }

    private void createTable() {
        // IF NOT EXISTS makes this a no-op on later starts, so an existing table keeps its columns
        // and data, and each counter of a new row starts at 0.
        String sql = "CREATE TABLE IF NOT EXISTS onlinereward_data (" +
                "player_name VARCHAR(16) PRIMARY KEY," +
                "today_seconds INT DEFAULT 0," +
                "week_seconds INT DEFAULT 0," +
                "month_seconds INT DEFAULT 0," +
                "all_seconds INT DEFAULT 0," +
                "is_active TINYINT DEFAULT 0" +
                ")";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean getIsActive(String playerName) {
        String sql = "SELECT is_active FROM onlinereward_data WHERE player_name = ?";
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, playerName);
            try (ResultSet rs = ps.executeQuery()) {
                // A missing row reads as inactive, as does any stored value other than 1.
                return rs.next() && rs.getInt("is_active") == 1;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Changes only an existing row; for an unknown name zero rows match and no row is created.
     */
    public void setIsActive(String playerName, boolean isActive) {
        String sql = "UPDATE onlinereward_data SET is_active = ? WHERE player_name = ?";
        try (Connection conn = dataSource.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, isActive ? 1 : 0);
            ps.setString(2, playerName);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the same amount to all four counters; for example a row with today 100 and all 5000,
     * called with 60, ends with today 160 and all 5060, while a new name starts with 60 in every
     * counter.
     */
    public void updatePlayerTime(String playerName, int seconds) {
        if (MainClass.config.getString("database.type").equals("MYSQL")) {
            // ON DUPLICATE KEY fires on the player_name key, and VALUES(col) is the value this
            // statement tried to insert, so each counter grows by seconds instead of being
            // replaced.
            String sql = "INSERT INTO onlinereward_data (player_name, today_seconds, week_seconds, month_seconds, all_seconds) " +
                    "VALUES (?, ?, ?, ?, ?) " +
                    "ON DUPLICATE KEY UPDATE " +
                    "today_seconds = today_seconds + VALUES(today_seconds)," +
                    "week_seconds = week_seconds + VALUES(week_seconds)," +
                    "month_seconds = month_seconds + VALUES(month_seconds)," +
                    "all_seconds = all_seconds + VALUES(all_seconds)";

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerName);
                ps.setInt(2, seconds);
                ps.setInt(3, seconds);
                ps.setInt(4, seconds);
                ps.setInt(5, seconds);
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            String updateSql = "UPDATE onlinereward_data " +
                    "SET today_seconds = today_seconds + ?, " +
                    "week_seconds = week_seconds + ?, " +
                    "month_seconds = month_seconds + ?, " +
                    "all_seconds = all_seconds + ? " +
                    "WHERE player_name = ?";

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement pstmt = conn.prepareStatement(updateSql)) {

                pstmt.setInt(1, seconds);
                pstmt.setInt(2, seconds);
                pstmt.setInt(3, seconds);
                pstmt.setInt(4, seconds);
                pstmt.setString(5, playerName);

                int updatedRows = pstmt.executeUpdate();

                // Zero updated rows means no row exists for this name yet, so one is inserted with
                // seconds in every counter and is_active left at its default 0; both statements
                // run in autocommit mode, so each commits on its own.
                if (updatedRows == 0) {
                    String insertSql = "INSERT INTO onlinereward_data " +
                            "(player_name, today_seconds, week_seconds, month_seconds, all_seconds) " +
                            "VALUES (?, ?, ?, ?, ?)";

                    try (PreparedStatement insertStmt = conn.prepareStatement(insertSql)) {
                        insertStmt.setString(1, playerName);
                        insertStmt.setInt(2, seconds);
                        insertStmt.setInt(3, seconds);
                        insertStmt.setInt(4, seconds);
                        insertStmt.setInt(5, seconds);
                        insertStmt.executeUpdate();
                    }
                }

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds only to all_seconds and leaves the today, week and month counters alone; a new row gets
     * seconds in all_seconds and 0 in the others from the column defaults.
     */
    public void updateOldTime(String playerName, int seconds) {
        if (MainClass.config.getString("database.type").equals("MYSQL")) {
            String sql = "INSERT INTO onlinereward_data (player_name, all_seconds) " +
                    "VALUES (?, ?) " +
                    "ON DUPLICATE KEY UPDATE " +
                    "all_seconds = all_seconds + VALUES(all_seconds)";

            try (Connection conn = dataSource.getConnection();
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, playerName);
                ps.setInt(2, seconds);
                ps.executeUpdate();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            String updateSql = "UPDATE onlinereward_data " +
                    "SET all_seconds = all_seconds + ? " +
                    "WHERE player_name = ?";

            String insertSql = "INSERT INTO onlinereward_data " +
                    "(player_name, all_seconds) " +
                    "VALUES (?, ?)";

            try (Connection conn = dataSource.getConnection()) {
                // With autocommit off, the update and any insert become visible together only at
                // the commit below.
                conn.setAutoCommit(false);

                boolean needInsert;
                try (PreparedStatement pstmt = conn.prepareStatement(updateSql)) {
                    pstmt.setInt(1, seconds);
                    pstmt.setString(2, playerName);
                    needInsert = pstmt.executeUpdate() == 0;
                }

                if (needInsert) {
                    try (PreparedStatement pstmt = conn.prepareStatement(insertSql)) {
                        pstmt.setString(1, playerName);
                        pstmt.setInt(2, seconds);
                        pstmt.executeUpdate();
                    }
                }

                conn.commit();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Zeroes today_seconds on every row; the week, month and all totals are kept.
     */
    public void resetDailyTime() {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE onlinereward_data SET today_seconds = 0")) {
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Zeroes week_seconds on every row; the other counters are kept.
     */
    public void resetWeeklyTime() {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE onlinereward_data SET week_seconds = 0")) {
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Zeroes month_seconds on every row; the other counters are kept.
     */
    public void resetMonthlyTime() {
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement("UPDATE onlinereward_data SET month_seconds = 0")) {
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty map when no row matches or the query fails, otherwise the keys today, week,
     * month and all in seconds, so a get on a missing player returns null rather than 0.
     */
    public Map<String, Integer> getPlayerTimes(String playerName) {
        Map<String, Integer> times = new HashMap<>();
        String sql = "SELECT today_seconds, week_seconds, month_seconds, all_seconds FROM onlinereward_data WHERE player_name = ?";

        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, playerName);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    times.put("today", rs.getInt("today_seconds"));
                    times.put("week", rs.getInt("week_seconds"));
                    times.put("month", rs.getInt("month_seconds"));
                    times.put("all", rs.getInt("all_seconds"));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return times;
    }

    public void close() {
        // Covers the case where init never ran or picked no backend, leaving the pool null.
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
