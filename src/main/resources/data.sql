-- Rows a first run needs: an SMS port on the local gateway stand-in and the login the JMX samples use.
insert into smscontrol(port, url, quota, status) values (1, 'http://localhost:9090/sendsms', 1000, '1');
insert into login(id, npp, name, email, phone) values (10001, '10001', 'Sample User', '10001@mail.example', '081200000001');
