{"notification":[{"nodeID":"20261216","tick":"New this week","title":"Weekly picks","content":"Five new films to watch","icon":"http://i22.video.example/img/3.png"}]}
