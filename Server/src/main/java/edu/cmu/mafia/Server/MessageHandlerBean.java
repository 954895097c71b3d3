/*
 * Session bean that stores and reads chat messages by delegating to the shared "game" database
 * bean. Each data method looks up the database home through JNDI on first use, finds or creates
 * the bean under that key and caches it in dbremote for later calls. Failures are printed and
 * turned into sentinel results: MSG_FAIL for the integer methods and "SYSTEM ERROR n" strings for
 * message reads.
 */
package edu.cmu.mafia.Server;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * Bean implementation class for Enterprise Bean: MessageHandler
 */
public class MessageHandlerBean implements javax.ejb.SessionBean
{
	private ArrayList msg_to_group = new ArrayList();
	private String msg_to_all = null;
	/**
	 * Cached database bean; it stays null until a lookup succeeds, so each call tries a failed
	 * lookup again.
	 */
	private MyDatabaseRemote dbremote;
	private MyDatabaseRemoteHome dbremotehome;
	/**
	 * Failure result of setMessage and getNextMsgNumber; since it is 0, a genuine 0 from the
	 * database looks the same to callers.
	 */
	public static final int MSG_FAIL = 0;
	/**
	 * setSessionContext
	 */
	public void setSessionContext(SessionContext arg0) throws EJBException, RemoteException
	{
	}
	/**
	 * ejbRemove
	 */
	public void ejbRemove() throws EJBException, RemoteException
	{
	}
	/**
	 * ejbActivate
	 */
	public void ejbActivate() throws EJBException, RemoteException
	{
	}
	/**
	 * ejbPassivate
	 */
	public void ejbPassivate() throws EJBException, RemoteException
	{
	}
	/**
	 * ejbCreate
	 */
	public void ejbCreate() throws CreateException
	{
	}


	/**
	 * Wraps the arguments in a MyMessage and returns the database bean's addMessage result; any
	 * lookup or call failure returns MSG_FAIL instead.
	 */
	public int setMessage(String message, int groupNumber, int messageID, String username)
	{
		int result = 0;
		if (dbremote == null)
		{
			try
			{ 
				Context ctx = getInitialContext();
				dbremotehome = (MyDatabaseRemoteHome)PortableRemoteObject.narrow(ctx.lookup("java:ejb/MyDatabase"), MyDatabaseRemoteHome.class);
				
				// Finds the "game" database bean or creates it; unlike getNextMsgNumber and
				// getMsgToGroup, each lookup failure here returns MSG_FAIL at once.
				if(dbremotehome.findByPrimaryKey(new MyDatabasePK("game")) == null)
				{
					dbremote = dbremotehome.create("game");
				}
				else
				{
					dbremote = dbremotehome.findByPrimaryKey(new MyDatabasePK("game"));
				}
				if(dbremote == null)
				{
					return MSG_FAIL;
				}
			}
			catch(NamingException ne)
			{
				System.out.println(ne.getMessage());
				return MSG_FAIL;
			}
			catch(RemoteException re)
			{
				System.out.println(re.getMessage());
				return MSG_FAIL;
			}
			catch(CreateException ce)
			{
				System.out.println(ce.getMessage());
				return MSG_FAIL;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return MSG_FAIL;
			}

		}
		try
		{
			MyMessage mymsg = new MyMessage(messageID, message, username, groupNumber);
			return dbremote.addMessage(mymsg);
		}
		catch (RemoteException re)
		{
			System.out.println(re.getMessage());
			result = MessageHandlerBean.MSG_FAIL;
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			result = MessageHandlerBean.MSG_FAIL;
		}
		return result;
	}

	/**
	 * Returns InetAddress.getLocalHost().toString(), the host name and address joined by a slash;
	 * if the host can't be resolved, the initial value is returned.
	 */
	public String getBeanIP()
	{
		String result = "";

		try
		{
			result = InetAddress.getLocalHost().toString();
		}
		catch (java.net.UnknownHostException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	public String getMsgToAll()
	{
		// Messages for all players are read as group 0.
		return getMsgToGroup(0);
	}
	
	/**
	 * Asks the database bean for the next message number for this group and user; lookup failures
	 * are only printed, and the call below then throws and returns MSG_FAIL.
	 */
	public int getNextMsgNumber(int groupNum, String username)
	{
		int result = 0;
		if (dbremote == null)
		{
			try
			{ 
				Context ctx = getInitialContext();
				dbremotehome = (MyDatabaseRemoteHome)PortableRemoteObject.narrow(ctx.lookup("java:ejb/MyDatabase"), MyDatabaseRemoteHome.class);
				
				if(dbremotehome.findByPrimaryKey(new MyDatabasePK("game")) == null)
				{
					dbremote = dbremotehome.create("game");
				}
				else
				{
					dbremote = dbremotehome.findByPrimaryKey(new MyDatabasePK("game"));
				}
				if(dbremote == null)
				{
					// This 0 is overwritten below, where the null bean makes the call throw and
					// the result becomes MSG_FAIL.
					result = 0;
				}
			}
			catch(NamingException ne)
			{
				System.out.println(ne.getMessage());
			}
			catch(RemoteException re)
			{
				System.out.println(re.getMessage());
			}
			catch(CreateException ce)
			{
				System.out.println(ce.getMessage());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		try
		{
			result = dbremote.nextMsgNumber(groupNum, username);
			
			System.out.println("Extracted the number: " + result);
		}
		catch (RemoteException re)
		{
			System.out.println(re.getMessage());
			result = MessageHandlerBean.MSG_FAIL;
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			result = MessageHandlerBean.MSG_FAIL;
		}
		return result;
	}

	/**
	 * Returns the database bean's messages for the group, or an error string naming where it
	 * failed: "SYSTEM ERROR 0" when the lookup yields null, 1 for a RemoteException from the read,
	 * 2 for any other exception, including a null bean after a failed lookup.
	 */
	public String getMsgToGroup(int group)
	{
		if (dbremote == null)
		{
			try
			{ 
				Context ctx = getInitialContext();
				dbremotehome = (MyDatabaseRemoteHome)PortableRemoteObject.narrow(ctx.lookup("java:ejb/MyDatabase"), MyDatabaseRemoteHome.class);
				
				if(dbremotehome.findByPrimaryKey(new MyDatabasePK("game")) == null)
				{
					dbremote = dbremotehome.create("game");
				}
				else
				{
					dbremote = dbremotehome.findByPrimaryKey(new MyDatabasePK("game"));
				}
				if(dbremote == null)
				{
					return "SYSTEM ERROR 0";
				}
			}
			catch(NamingException ne)
			{
				System.out.println(ne.getMessage());
				
			}
			catch(RemoteException re)
			{
				System.out.println(re.getMessage());
			}
			catch(CreateException ce)
			{
				System.out.println(ce.getMessage());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		String result;
		try
		{
			System.out.println("Database bean okay");
			return dbremote.getMessages(group);
		}
		catch (RemoteException re)
		{
			System.out.println(re.getMessage());
			result = "SYSTEM ERROR 1";
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			result = "SYSTEM ERROR 2";
		}
		return result;
	}
	
	/*
     * INTERNAL METHODS
     */
    
    /**
	* getInitialContext
	*/
	public InitialContext getInitialContext () throws NamingException
	{
		// Same JNP naming settings as EntryBean; a new context is built for each lookup.
		Properties p = new Properties();
		p.put(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
		p.put(Context.URL_PKG_PREFIXES, "jboss.naming:org.jnp.interfaces");
		p.put(Context.PROVIDER_URL, "localhost:1099");
		return new InitialContext(p);
	}

}
