// The embedded JDBC driver: connect to jdbc:ralbetix:q:local: and run the script expression 1+2*3.
import java.sql.*;
Class.forName("com.ralbetix.jdbc.QDriver");
try (Connection con = DriverManager.getConnection("jdbc:ralbetix:q:local:");
		Statement st = con.createStatement();
		ResultSet rs = st.executeQuery("=1+2*3")) {
	while (rs.next()) System.out.println("1+2*3 = " + rs.getObject(1));
} catch (SQLException e) {
	System.out.println("QDriver refused: " + e.getMessage());
}
/exit
