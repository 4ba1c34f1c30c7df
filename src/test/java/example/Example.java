package example;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import com.evdelix.orderlycalls.base.Message;
import com.evdelix.orderlycalls.base.Pair;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.orderlycalls.db.DatabaseSettings;

/**
 * What a caller of the library does: a named pool on the local MariaDB,
 * two rows written in the background and read back, the pool's report, and
 * a Message. Needs the database that .ci/run sets up.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		DatabaseSettings settings = new DatabaseSettings();
		settings.setName("example");
		settings.setDriver("com.mysql.cj.jdbc.Driver");
		settings.setUrl("jdbc:mysql://localhost/logan");
		settings.setUsername("logan");
		settings.setPassword("");
		DatabaseService ds = DatabaseService.getInstance(settings);
		ds.setName("example-pool");
		ds.start();

		Connection con = ds.getConnection();
		con.createStatement().execute(
				"create table if not exists example_calls (id int, caller varchar(40))");
		con.createStatement().execute("delete from example_calls");
		ds.freeConnection(con);

		String[] callers = { "alice", "bob" };
		for (int i = 0; i < callers.length; i++) {
			con = ds.getConnection();
			PreparedStatement ps = ds.getPreparedStatement(con,
					"insert into example_calls values (?, ?)");
			ps.setInt(1, i + 1);
			ps.setString(2, callers[i]);
			ds.executeAndFreeConnection(ps); // the pool frees con
		}

		con = ds.getConnection();
		PreparedStatement ps = ds.getPreparedStatement(con,
				"select id, caller from example_calls order by id");
		int rows = 0;
		StringBuffer read = new StringBuffer();
		// The inserts run in the background: wait a few seconds at most for both.
		for (int tries = 0; tries < 50 && rows < callers.length; tries++) {
			Thread.sleep(100);
			read.setLength(0);
			ResultSet rs = ps.executeQuery();
			for (rows = 0; rs.next(); rows++)
				read.append("Row: " + rs.getInt(1) + " " + rs.getString(2) + "\n");
		}
		System.out.print(read);
		ds.freeConnection(con);

		System.out.print(ds.report());
		System.out.println("DB type: " + ds.getDBType());

		Message message = new Message();
		message.addPair(new Pair("Pool", ds.getName()));
		message.addPair(new Pair("OrderlyCallsNoKey", "rows read back from example_calls"));
		message.addPair("Rows", String.valueOf(rows));
		System.out.print(message);

		ds.shutdown();
	}
}
