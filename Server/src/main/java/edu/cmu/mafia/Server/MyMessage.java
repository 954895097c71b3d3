/*
 * Serializable chat message holding text, sender, a numeric ID and a group number; the bean stores
 * it by group, ID and user, and acknowledges a repeated triple as already stored.
 */
package edu.cmu.mafia.Server;

import java.io.Serializable;

public class MyMessage implements Serializable{
	
	private String msg;
	private String user;
	private int ID;
	private int group;
	
	//Constructor
	public MyMessage(){
		msg = "";
		user = "guest";
		// -1 marks the ID and the group as not yet set.
		ID = -1;
		group = -1;
	}
	
	public MyMessage(int id, String msg, String user, int g)
	{
		this.msg = msg;
		this.user = user;
		this.ID = id;
		this.group = g;
	}
	
	public MyMessage(String msg, String user){
		this.msg = msg;
		this.user = user;
		// The ID comes from Object's identity hash rather than a per-user count, and group 0 is
		// the default.
		this.ID = this.hashCode();
		this.group = 0;
	}
	
	public MyMessage(String msg){
		this.msg = msg;
		this.user = "guest";
		this.ID = this.hashCode();
		this.group = 0;
		
	}
	
	//Setters
	public void setMsg(String m){
		this.msg = m;
	}
	
	public void setUser(String u){
		this.user = u;
	}
	
	public void setID(int id){
		this.ID = id;
	}
	
	public void setGroup(int g){
		this.group = g;
	}
	
	//Getters
	public String getMsg(){
		return this.msg;
	}
	
	public String getUser(){
		return this.user;
	}
	
	public int getID(){
		return this.ID;
	}
	
	public int getGroup(){
		return this.group;
	}
}
