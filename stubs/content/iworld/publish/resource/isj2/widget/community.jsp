{"community":[{"tick":"A reply for you","title":"Community","content":"Someone answered your comment"}]}
