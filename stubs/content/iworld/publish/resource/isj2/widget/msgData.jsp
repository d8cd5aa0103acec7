{"name":"Tonight's film","subname":"Starts at 20:00","param":"play?contentId=201","img":"http://i22.video.example/img/4.png"}
