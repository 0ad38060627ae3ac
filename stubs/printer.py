#!/usr/bin/env python3
"""Stand-in for a network printer's raw port on the shop's network, a device these machines lack.

printer.py FOLDER PORT accepts print jobs on PORT, one connection a job, and keeps the bytes of the
latest job as FOLDER/last once its connection has closed. ./test starts it in a network namespace.
"""
import os
import socket
import sys

folder, port = sys.argv[1], int(sys.argv[2])
server = socket.create_server(("", port))
while True:
    connection, _ = server.accept()
    job = bytearray()
    with connection:
        while chunk := connection.recv(65536):
            job += chunk
    with open(os.path.join(folder, ".job"), "wb") as out:
        out.write(job)
    os.replace(os.path.join(folder, ".job"), os.path.join(folder, "last"))
