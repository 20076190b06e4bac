package edu.branevia.gicitc.app.data.api
