// JDBC calls against the example DQL server (start it first, see README).
// Run: jshell --class-path "$CP" examples/dql/client.jsh
import java.sql.*;

void show(ResultSet rs) throws SQLException {
	ResultSetMetaData md = rs.getMetaData();
	int n = md.getColumnCount();
	StringBuilder sb = new StringBuilder();
	for (int i = 1; i <= n; i++) sb.append(i > 1 ? " | " : "").append(md.getColumnName(i));
	System.out.println("  " + sb);
	while (rs.next()) {
		sb.setLength(0);
		for (int i = 1; i <= n; i++) sb.append(i > 1 ? " | " : "").append(rs.getObject(i));
		System.out.println("  " + sb);
	}
}

void run(String url, String statement) {
	System.out.println(statement);
	try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
		show(st.executeQuery(statement));
	} catch (SQLException e) {
		System.out.println("  SQLException: " + e.getMessage());
	}
}

Class.forName("com.ralbetix.dql.jdbc.DQLDriver");
String url = "jdbc:ralbetix:dql://127.0.0.1:3366/sales?user=demo&password=demo123";

try (Connection con = DriverManager.getConnection(url)) {
	System.out.println("getTables");
	show(con.getMetaData().getTables(null, null, "%", null));
	System.out.println("getColumns orders");
	show(con.getMetaData().getColumns(null, null, "orders", "%"));
}
run(url, "metadata");
run(url, "SELECT oid, amount, cust.name, cust.city FROM orders WHERE amount>60 ORDER BY amount DESC");
run(url, "SELECT cust.city, sum(amount) total, count(oid) n FROM orders BY cust.city");
run(url + "&querymode=sql", "SELECT o.oid, o.amount, c.name, c.city FROM orders o JOIN customer c ON o.cust=c.cid WHERE o.amount>60 ORDER BY o.amount DESC");
run(url + "&querymode=sql", "SELECT name FROM customer WHERE name LIKE 'A%' OR city IN ('Rome')");
run(url, "list table");
run(url, "list field of orders");
run(url, "search total amount of orders");
run(url, "search orders amount over 60");
run(url, "SELECT oid FROM nosuch");
run(url, "SELECT oid FROM orders WHERE (amount>1");
run(url.replace("demo123", "wrong"), "SELECT oid FROM orders");
/exit
