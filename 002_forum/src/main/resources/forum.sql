create table if not exists messages (
  Id varchar(32) primary key,
  Moment varchar(20) not null,
  Author varchar(255),
  Email varchar(255),
  Url varchar(255),
  Msg varchar(65536)
);
