#!/usr/bin/perl
# STAND-IN for the team's replication manager, which can't be had here (see README.md,
# "Stand-ins"). It keeps MachineList.txt beside it, primary first, and restarts stand-in
# servers with start-server.sh:
#   ReplicationManager.pl [anything else]  prints the machine list
#   ReplicationManager.pl -k HOST          when HOST is listed: kills its server, drops it from the
#                                          list at once, starts a fresh server on HOST and lists
#                                          it again, last, as the new backup once it answers
#   ReplicationManager.pl -kp              the same for the primary, the first listed server
use strict;
use warnings;
use Cwd qw(abs_path);
use Fcntl qw(:flock);
use File::Basename qw(dirname);

my $dir = dirname(abs_path($0));
my $list = "$dir/MachineList.txt";

sub machines {
	open(my $in, '<', $list) or return ();
	chomp(my @machines = <$in>);
	return grep { $_ ne '' } @machines;
}

# Runs a change of the list under the lock: the change gets the list and returns the new one.
sub change_list {
	my ($change) = @_;
	open(my $lock, '>', "$list.lock") or die "$list.lock: $!\n";
	flock($lock, LOCK_EX) or die "$list.lock: $!\n";
	my @machines = $change->(machines());
	open(my $out, '>', "$list.new") or die "$list.new: $!\n";
	print $out map { "$_\n" } @machines;
	close($out);
	rename("$list.new", $list) or die "$list: $!\n";
	close($lock);
}

my ($flag, $host) = @ARGV;
if (!defined $flag || ($flag ne '-k' && $flag ne '-kp')) {
	print map { "$_\n" } machines();
	exit 0;
}

my $listed = 0;
change_list(sub {
	my @machines = @_;
	$host = $machines[0] if $flag eq '-kp';
	$listed = defined $host && grep { $_ eq $host } @machines;
	return grep { !$listed || $_ ne $host } @machines;
});
exit 0 unless $listed;

if (open(my $in, '<', "$dir/run/$host.pid")) {
	chomp(my $pid = <$in> // '');
	if ($pid =~ /^\d+$/ && kill('KILL', $pid)) {
		for (1 .. 50) {
			last unless kill(0, $pid);
			select(undef, undef, undef, 0.1);
		}
	}
}
system("$dir/start-server.sh", $host) == 0 or die "could not start a server on $host\n";
change_list(sub { return ((grep { $_ ne $host } @_), $host) });
