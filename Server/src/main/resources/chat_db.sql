-- Schema of the chat database that MyDatabaseBean.connectDB connects to.
-- Load it as the database's root user: mariadb < chat_db.sql
CREATE DATABASE IF NOT EXISTS chat_db;
USE chat_db;

CREATE TABLE IF NOT EXISTS users (
	username VARCHAR(64) NOT NULL PRIMARY KEY,
	password VARCHAR(128) NOT NULL,
	logged_in CHAR(1) NOT NULL DEFAULT 'N'
);

CREATE TABLE IF NOT EXISTS messages (
	history_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	username VARCHAR(64) NOT NULL,
	message_id INT NOT NULL,
	group_id INT NOT NULL,
	message VARCHAR(1024) NOT NULL
);

-- passwords are stored hashed, as MyDatabaseBean.hashPassword makes them
ALTER TABLE users MODIFY password VARCHAR(128) NOT NULL;

-- the login of the test clients and of ClientHelper's defaults: guest, password guest
INSERT INTO users (username, password, logged_in)
	VALUES ('guest', 'phlF2VSIFsG981A/dgN/8A==:AaI6phB59dG0Yumqb2UCPtJkyRldZ0R0za1p6YEAGHk=', 'N')
	ON DUPLICATE KEY UPDATE password = VALUES(password);

CREATE USER IF NOT EXISTS 'DB_USER'@'%' IDENTIFIED BY 'DB_PASSWORD';
GRANT ALL PRIVILEGES ON chat_db.* TO 'DB_USER'@'%';
