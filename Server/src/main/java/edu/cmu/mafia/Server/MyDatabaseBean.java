package edu.cmu.mafia.Server;

import java.rmi.RemoteException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.RemoveException;

/**
 * This class implements the database connector for the database server. It has a user and password table
 * where user information is stored and also a messages table for storing group chat messages
 * 
 * It is meant to be used as a database controller to the MySQL database the project is being hosted on.
 * 
 */
public class MyDatabaseBean implements EntityBean 
{
	public static final int MAX_SHOW = 10000;
	public static final int HASH_ITERATIONS = 600000;
	
	public  int MSG_ACK = 1;
	public  int MSG_FAIL = 0;
	
    public Properties mEntries;
    
    private transient EntityContext mContext = null;
    

    public void setEntityContext(EntityContext ctx) throws EJBException, RemoteException
    { 
    	mContext = ctx;
    }
    
    public void unsetEntityContext() throws EJBException, RemoteException 
    {
        mContext = null;
    }
    
    public void ejbRemove() throws RemoveException, EJBException, RemoteException
    {
    }
    
    public void ejbActivate() throws EJBException, RemoteException 
    {
        mEntries = new Properties();
    }
    
    public void ejbPassivate() throws EJBException, RemoteException 
    {
        mEntries = null;
    }
    
    public void ejbLoad() throws EJBException, RemoteException 
    {
        try {
            MyDatabasePK key = (MyDatabasePK)mContext.getPrimaryKey();
            loadFromDB(key);
        }   catch (Exception e)    {
            e.printStackTrace();
        }
    }
    
    protected void loadFromDB(MyDatabasePK key){}
    
    public void ejbStore() throws EJBException, RemoteException {
    }
  

    public MyDatabasePK ejbFindByPrimaryKey(MyDatabasePK key) {
        loadFromDB(key);
        return key;
    }
  
    public void ejbPostCreate() {
    }

    public void ejbPostCreate(String username) {
    }
    
    public MyDatabasePK ejbCreate()
    {
        return new MyDatabasePK();
    }
    
    public MyDatabasePK ejbCreate(String username)
    {
        return new MyDatabasePK(username);
    }
    
    public Connection connectDB() throws SQLException
    {
        Connection con = null;
        try
        {
            Class.forName("com.mysql.jdbc.Driver");
            // the database and its account are settings of the server's JVM
            con = DriverManager.getConnection(System.getProperty("chat_db.url", "jdbc:mysql://db.example/chat_db"),
            		System.getProperty("chat_db.user", "DB_USER"), System.getProperty("chat_db.password", "DB_PASSWORD"));
        }
        catch(SQLException  sqle)
        {
            sqle.printStackTrace();
            throw sqle;
        }
        catch (ClassNotFoundException  e)
        {   
        	e.printStackTrace();
        	throw new SQLException(e.getMessage());
        }
        
        return con;
    }
    
    public int logoutuser(String username, int session)
    {
    	int result = -1;
        if(username == null)
            throw new EJBException("Invalid arguments");
        Connection con =  null;
        int updated_DB;
        PreparedStatement s = null;
        Statement count_s = null;
        Statement count_login = null;
        Statement clear_msg = null;
        
        try
        {
            con = connectDB();
            // extract the user information where the username exists
            s = con.prepareStatement("SELECT logged_in FROM users " +
            								"WHERE username = ?;");
            count_s = con.createStatement();
            s.setString(1, username);
            ResultSet rs = s.executeQuery();
            if(!rs.first())
            {
                // username does not exist in the database
                return result;
            }
            
            s.close();
            s = con.prepareStatement("UPDATE users SET logged_in = \"N\" " +
            							"WHERE username = ?;");
            s.setString(1, username);
            updated_DB = s.executeUpdate();
            
            if(updated_DB != 1)
            {
                // table did not update correctly
                // or an error occurred while trying to modify
            	return result;
            }
            if(session != -1)
            {
            	count_login = con.createStatement();
            	rs = count_login.executeQuery("SELECT username FROM messages " +
            									"WHERE username IN (SELECT username FROM users " +
            											"WHERE logged_in=\"Y\") AND group_id=" + session +";");
            	
            	if(!rs.first())
            	{
            		// nobody logged in is left in this group, so its messages are cleared
            		clear_msg = con.createStatement();
            		updated_DB = clear_msg.executeUpdate("DELETE FROM messages WHERE group_id=" + session + ";");
            		result = 0;
            	}else{
            		result = 1;
        		}
            }else{
            	result = 1;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
        	// close the statements and the connection (for tidyness and efficiency)
        	try
        	{
        		if(s != null) s.close();
        		if(count_s != null) count_s.close();
        		if(con != null) con.close();
        	}
        	catch(SQLException sqle)
        	{
        		System.out.println(sqle.getMessage());
        	}
        	return result;
        }
    }
    
    public boolean loginuser(String username, String password)
    {
        if(username == null || password == null)
        	return false;
        boolean logged_in = false;
        int updated_DB;
        Connection con = null;
        
        try
        {
        	// connect to the database
            
            con = connectDB();
            // the stored password of the user, whose salt hashes the password given
            PreparedStatement stored_s = con.prepareStatement("SELECT password FROM users WHERE username = ?;");
            stored_s.setString(1, username);
            ResultSet rs = stored_s.executeQuery();
            String stored = rs.first() ? rs.getString(1) : null;
            // extract the user information where the username exists
            PreparedStatement select_s = con.prepareStatement("SELECT logged_in FROM users " +
            												"WHERE username = ? AND password = ?;");
            select_s.setString(1, username);
            select_s.setString(2, hashPassword(password, stored));
            rs = select_s.executeQuery();
            if(!rs.first())
            {
            	// username and password combo does not exist
                logged_in = false;
            }
            else
            {
                PreparedStatement update_s = con.prepareStatement("UPDATE users SET logged_in = \"Y\" " +
                												"WHERE username = ?;");
                update_s.setString(1, username);
                updated_DB = update_s.executeUpdate();
                if(updated_DB != 1)
                {
                    // table did not update correctly
            		logged_in = false;
                }else
                	logged_in = true;
            }
        }
        catch(Exception e)
        {
            System.out.println("Exception: " + e.getMessage());
            logged_in = false;
        }
        finally
        {
        	// close the statements and the connection (for tidyness and efficiency)
        	try
        	{
        		if(con != null) con.close();
        	}
        	catch(SQLException sqle)
        	{
        		System.out.println(sqle.getMessage());
        	}
        	return logged_in;
        }
    }

    public boolean registeruser(String username, String password)
    {
        if(username == null || password == null)
        {
            System.out.println("Invalid arguments to register user");
            return false;
        }
        // connect to the database
        boolean reged_user = false;
        Connection con = null;
        int updated_DB;
        PreparedStatement s;
        try
        {
            con = connectDB();
            // extract the user information where the username exists
            s = con.prepareStatement("SELECT username FROM users " +
            								"WHERE username = ?;");
            s.setString(1, username);
            ResultSet rs = s.executeQuery();
            
			if(rs.first())
            {
				// cannot register users with same name
                reged_user = false;
            }
            else
            {
            	// register name and password for this user
                s.close();
                s = con.prepareStatement("INSERT INTO users (username, password, logged_in) "+
                								"VALUES (?, ?, \"Y\");");
                s.setString(1, username);
                s.setString(2, hashPassword(password, null));
                updated_DB = s.executeUpdate();
                if (updated_DB != 1)
                {
                    // table did not update correctly
                    // or an error occurred while trying to modify
                	reged_user = false;
                }
                else
                {
                	reged_user = true;
                }
            }
            s.close();
            con.close();
        }
        catch(Exception e)
	    {
        	System.out.println("Exception: " + e.getMessage());
        	reged_user = false;
	    }
        finally
        {
        	// close the connection on the error path too
        	try
        	{
        		if(con != null) con.close();
        	}
        	catch(SQLException sqle)
        	{
        		System.out.println(sqle.getMessage());
        	}
        }
        return reged_user;
    }
    
    public int countuser()
    {
        int counter = 0;
        Connection con = null;
        Statement s = null;
        
        try
        {
            con = connectDB();
            s = con.createStatement();
            ResultSet rs = s.executeQuery("SELECT COUNT(username) FROM users WHERE logged_in=\"Y\";");
            if(rs.first())
            	counter = rs.getInt(1);
            else counter = 0;
            return counter;
        }
        catch(Exception e)
        {
        	e.printStackTrace();
            System.out.println("Exception: " + e.getMessage());
            counter = -1;
        }
        finally
        {
        	// close the statements and the connection (for tidyness and efficiency)
        	try
        	{
        		if(s != null) s.close();
        		if(con != null) con.close();
        	}
        	catch(SQLException sqle)
        	{
        		System.out.println(sqle.getMessage());
        		counter = -1;
        	}
        }
        return counter;
    }
    
    public int addMessage(MyMessage msg)
    {
    	Connection con = null;
    	
    	int result;
    	
    	PreparedStatement select_s = null;
    	PreparedStatement insert_s = null;
    	try
    	{
    		con = connectDB();
    		String sql_stmt = "SELECT * FROM messages WHERE group_id=" + msg.getGroup() + 
    							" AND message_id=" + msg.getID() +
    							" AND username=?;";
    		select_s = con.prepareStatement(sql_stmt);
    		select_s.setString(1, msg.getUser());
    		
    		ResultSet rs = select_s.executeQuery();
    		if(rs.first()){
    			result = MSG_ACK;
    			return result;
    		}
    		insert_s = con.prepareStatement("INSERT INTO messages (username, message_id, group_id, message) " +
    								"VALUES (?, " +
    								msg.getID() + ", " +
    								msg.getGroup() + ", " +
    								"?);");
    		insert_s.setString(1, msg.getUser());
    		insert_s.setString(2, msg.getMsg());
    		insert_s.executeUpdate();
    		result = MSG_ACK;
    		return result;
    	}
    	catch(Exception e)
    	{
    		System.out.println("Unable to update database: " + e.getMessage());
    		result = MSG_FAIL;
    	}
    	finally
    	{
    		// close the connection, and with it its statements (for tidyness and efficiency)
    		try
    		{
    			if(con != null) con.close();
    		}
    		catch(SQLException sqle)
    		{
    			System.out.println(sqle.getMessage());
    		}
    	}
    	return result;
    }
    
    public String getMessages(int group_id)
    {
    	Connection con = null;
    	
    	String prior_messages = "";
    	Statement select_s = null;
    	ResultSet rs;
    	try
    	{
    		con = connectDB();

    		int latest_id = 0;
    		select_s = con.createStatement();
    		rs = select_s.executeQuery("SELECT * FROM messages WHERE group_id=" + group_id + " order by history_id;");
    		if(rs == null)
    		{
    			// There are no messages for this group
    			return "";
    		}
    		if(!rs.first())
    		{
    			// There are no messages for this group
    			return "";
    		}
    		while(!rs.isLast())
    		{
    			if(latest_id < MyDatabaseBean.MAX_SHOW - 1)
    			{
    				prior_messages += rs.getString("username") + ":  " + rs.getString("message") + "\n";
    				rs.next();
    				latest_id++;
    			}else{
    				break;
    			}
    		}
    		prior_messages += rs.getString("username") + ":  " + rs.getString("message") + "\n";
    		return prior_messages;
    	}catch(Exception e)
    	{
    		System.out.println("Unable to connect with database: " + e.getMessage());
    		prior_messages = "Exception Occured";
    	}
    	finally
    	{
    		// close the connection, and with it its statements (for tidyness and efficiency)
    		try
    		{
    			if(con != null) con.close();
    		}
    		catch(SQLException sqle)
    		{
    			System.out.println(sqle.getMessage());
    		}
    	}
    	return prior_messages;
    }

	public int nextMsgNumber(int group_id, String username)
	{
    	Connection con = null;
    	
    	int result = 0;
    	
    	PreparedStatement select_s = null;
    	Statement insert_s = null;
    	try
    	{
    		con = connectDB();
    		String sql_stmt = "SELECT MAX(message_id) FROM messages " +
    													"WHERE group_id=" + group_id + 
    													" AND username=?;";
    		select_s = con.prepareStatement(sql_stmt);
    		select_s.setString(1, username);
    		
    		ResultSet rs = select_s.executeQuery();
    		if(rs == null){
    			// no message id exists
    			return 0;
    		}
    		if(!rs.first()){
    			// no message id exists
    			return 0;
    		}
    		String sql_return = rs.getString("MAX(message_id)");
    		if(sql_return == null || sql_return.compareTo("NULL") == 0){
    			return 0;
    		}
    		else
    		{
    			return Integer.parseInt(sql_return);
    		}
    	}
    	catch(Exception e)
    	{
    		System.out.println("ERROR: nextMsgNumber()");
    		e.printStackTrace();
    	}
    	finally
    	{
    		// close the connection, and with it its statements (for tidyness and efficiency)
    		try
    		{
    			if(con != null) con.close();
    		}
    		catch(SQLException sqle)
    		{
    			System.out.println(sqle.getMessage());
    		}
    	}
    	return result;
	}

	/**
	 * The stored form of a password: "salt:hash", the PBKDF2 hash of the password with the salt, both in
	 * Base64. The salt is the one of stored, a password's stored form, or a new one when stored is null.
	 */
	public static String hashPassword(String password, String stored) throws GeneralSecurityException
	{
		byte[] salt = new byte[16];
		if(stored == null)
			new SecureRandom().nextBytes(salt);
		else
			salt = Base64.getDecoder().decode(stored.split(":")[0]);
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, HASH_ITERATIONS, 256);
		byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(hash);
	}
}
