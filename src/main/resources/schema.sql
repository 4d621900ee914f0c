-- Tables of the back end, for MariaDB. Run once on an empty database (it drops and recreates them).
drop table if exists smscontrol;
create table smscontrol (
	id int auto_increment primary key,
	port int not null,
	url varchar(255) not null,
	quota int not null default 0,
	status char(1) not null default '1',
	lastused datetime null
);

drop table if exists tokenrepo;
create table tokenrepo (
	id int auto_increment primary key,
	npp varchar(64) not null,
	life int not null default 0,
	mode varchar(32),
	email varchar(255),
	mobilehash varchar(64),
	emailhash varchar(64),
	apps varchar(64),
	passHash varchar(512),
	iphash varchar(64),
	ttype varchar(32),
	tdetail text,
	expired datetime
);

drop table if exists tokenlog;
create table tokenlog (
	tokenid int not null,
	ipaddress varchar(64),
	udate datetime
);

drop table if exists attrs;
create table attrs (
	npp varchar(64) not null,
	name varchar(64) not null,
	value text,
	primary key (npp, name)
);

drop table if exists transitRepo;
create table transitRepo (
	userid varchar(64) not null,
	target varchar(64) not null,
	hashPass varchar(512),
	lastRetry datetime null,
	retryNum int not null default 0,
	locked datetime null,
	done int not null default 0,
	primary key (userid, target)
);

drop table if exists login;
create table login (
	id int primary key,
	npp varchar(64) not null unique,
	name varchar(255),
	email varchar(255),
	phone varchar(32)
);
