{"widgets":[
{"name":"News at noon","content":"play?contentId=101","image":"http://i22.video.example/img/1.png"},
{"name":"Football live","content":"play?contentId=102","image":"http://i22.video.example/img/2.png"},
{"name":"Cartoon hour","content":"play?contentId=103","image":"http://i22.video.example/img/3.png"},
{"name":"Cooking show","content":"play?contentId=104","image":"http://i22.video.example/img/4.png"},
{"name":"Travel diary","content":"play?contentId=105","image":"http://i22.video.example/img/5.png"}
]}
